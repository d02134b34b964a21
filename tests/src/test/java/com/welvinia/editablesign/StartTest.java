/*
 * Checks the plug-in's start and stop through the server, and that its log lines reach the console
 * exactly once.
 */
package com.welvinia.editablesign;

import static com.welvinia.editablesign.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.editablesign.core.LogSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startSavesTheConfigRegistersCommandAliasesAndListenerThenStopLogsDisabled(@TempDir Path dir)
            throws IOException {
        StandInServer server = new StandInServer(dir);
        // Each command form toggles: /es turns edit mode on, /esign off, and the namespaced
        // /editablesign:editablesign on again. The editor opening on a click shows that the
        // listener is registered.
        String out = server.run("/es", "place 0 64 0", "finish a|b|c|d", "click 0 64 0", "/esign",
                "/editablesign:editablesign");
        assertTrue(Files.exists(server.dataFolder().resolve("config.yml")));
        assertPrinted(out, "Enabling EditableSign v1.0.0", "EditableSign version 1.0.0 enabled.",
                "Registering the alias es", "[chat] \u00a7aEdit mode is on", "[sign editor] a | b | c | d",
                "[chat] \u00a77Edit mode is off.", "[chat] \u00a7aEdit mode is on", "Disabling EditableSign v1.0.0",
                "EditableSign version 1.0.0 disabled.");
    }

    @Test
    void logLinesReachLog4jOnceThroughTheFormatter(@TempDir Path dir) throws IOException {
        // The logger must not pass records to parent handlers as well, or each line would be
        // printed twice.
        assertFalse(LogSettings.logger.getUseParentHandlers(), "the library's logger is set up too");
        // The timestamp, the INFO level and the ANSI reset codes around the prefixed message show
        // that the line went through the formatter. Running with no input just starts and stops
        // the server.
        Matcher line = Pattern.compile("\\[\\d\\d:\\d\\d:\\d\\d INFO]: \u001b\\[0mEditableSign: "
                + "EditableSign version 1\\.0\\.0 enabled\\.\u001b\\[0m\n").matcher(new StandInServer(dir).run());
        assertTrue(line.find());
        assertFalse(line.find(), "a log line is printed twice");
    }
}
