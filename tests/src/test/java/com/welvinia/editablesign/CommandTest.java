/*
 * Checks the /editablesign sub-commands through the server console: toggling edit mode, the
 * permission checks for players and the console, help, reload, debug keys, aliases and tab
 * completion. A line starting with console is sent by the console, and op and perm change the
 * player's rights. Console replies are prefixed [console] rather than [chat].
 */
package com.welvinia.editablesign;

import static com.welvinia.editablesign.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.editablesign.StandInServer.Step;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * A sub-command that does not exist gets this refusal. As the tests show, so do toggle and
     * reload when the sender may not use them, which keeps those hidden.
     */
    static final String UNKNOWN = "\u00a7cUnknown sub-command. Type \u00a7b/editablesign help\u00a7c.";

    @Test
    void toggleTurnsEditModeOnAndOffThroughTheConfiguredDisplaysAndSound(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).run("/editablesign", "/editablesign toggle");
        assertPrinted(out, "[chat] \u00a7aEdit mode is on: right-click a sign to edit it.",
                "[action bar] \u00a7aEdit mode is on: right-click a sign to edit it.", "[sound] UI_BUTTON_CLICK",
                "[chat] \u00a77Edit mode is off.");
        // Only the on message goes to the action bar and plays the click sound; the off message is
        // chat only.
        String off = out.substring(out.indexOf("Edit mode is off."));
        assertFalse(off.contains("[sound]") || off.contains("[action bar]"), off);
    }

    @Test
    void theConsoleAndAPlayerWithoutThePermissionCannotToggle(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).run("console editablesign toggle", "perm editablesigntoggle false",
                "/editablesign toggle");
        assertFalse(out.contains("Edit mode"));
        assertPrinted(out, "[console] " + UNKNOWN, "[chat] " + UNKNOWN);
    }

    @Test
    void commandsCheckThePlayersPermissionAndLetTheConsoleIn(@TempDir Path dir) throws IOException {
        // A plain player gets the unknown message for reload, but for debug gets a permission
        // refusal with the villager sound. The console may run debug.
        String out = new StandInServer(dir).run("/editablesign reload", "/editablesign debug list",
                "console editablesign debug list", "perm editablesigndebug true", "/editablesign debug list");
        assertFalse(out.contains("reloaded"));
        assertPrinted(out, "[chat] " + UNKNOWN, "[chat] \u00a7cYou don't have permission to do that.",
                "[sound] ENTITY_VILLAGER_NO", "[console] Debug keys: ", "[chat] Debug keys: ");
    }

    @Test
    void helpShowsTheLinesThatThePlayerMaySeeWithTheVersion(@TempDir Path dir) throws IOException {
        String player = new StandInServer(dir).run("/editablesign help");
        assertPrinted(player, "\u00a7x\u00a75\u00a75\u00a7f\u00a7f\u00a7f\u00a7fE", "n \u00a77v1.0.0",
                "[chat] \u00a7b/editablesign \u00a77or", "[chat] \u00a7b/editablesign help\u00a77: this help");
        assertFalse(player.contains("reload config.yml"));
        // An operator's help also lists the reload and debug lines.
        String op = new StandInServer(dir).run("op", "/editablesign help");
        assertPrinted(op, "reload config.yml", "debug keys");
    }

    @Test
    void helpWithoutItsSectionSendsTheFallbackLine(@TempDir Path dir) throws IOException {
        // Renaming the help section leaves help with nothing to list, so it falls back to a single
        // line.
        String out = new StandInServer(dir).config("\nhelp:\n", "\nnoHelp:\n").run("/editablesign help");
        assertPrinted(out, "[chat] EditableSign\u00a7e\u00a7a v1.0.0\u00a7e - type /editablesign toggle, then "
                + "right-click a sign to edit it\u00a7r.");
    }

    @Test
    void reloadReadsTheChangedConfig(@TempDir Path dir) throws IOException {
        StandInServer server = new StandInServer(dir);
        Path config = server.dataFolder().resolve("config.yml");
        // This step runs when the console asks for the line after the first toggle, so the edit
        // lands between typed commands. The new text shows only after the console reload.
        Step edit = () -> Files.writeString(config, Files.readString(config).replace("Edit mode is on:", "Editing:"));
        String out = server.run("/editablesign", edit, "/editablesign", "console editablesign reload", "/editablesign");
        assertPrinted(out, "[chat] \u00a7aEdit mode is on:", "[chat] \u00a77Edit mode is off.",
                "[console] \u00a7bThe configuration was reloaded.", "[chat] \u00a7aEditing: right-click");
    }

    @Test
    void debugListsTheKeysAndTurnsThemOnAndOff(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).run("op", "/editablesign debug list", "/editablesign debug on toggle doHelp",
                "/editablesign debug off");
        String keys = out.substring(out.indexOf("[chat] Debug keys: "));
        // Only the first keys line is searched, and each key must be followed by a space.
        for (String key : new String[] {"toggle", "doHelp", "getMessage"}) {
            assertTrue(keys.substring(0, keys.indexOf('\n')).contains(key + " "), key);
        }
        // Turning debug off also clears the keys, which leaves an empty list.
        assertPrinted(out, "Debug on: true, keys: toggle doHelp ", "Debug on: false, keys:  ");
    }

    @Test
    void subCommandsAreFoundWhateverTheirCaseAndOthersAreUnknown(@TempDir Path dir) throws IOException {
        // esign and es are aliases, sub-commands match whatever their case, and togglex is not
        // taken as toggle.
        String out = new StandInServer(dir).run("/esign TOGGLE", "/editablesign togglex", "/es foo");
        assertPrinted(out, "[chat] \u00a7aEdit mode is on", "[chat] " + UNKNOWN, "[chat] " + UNKNOWN);
    }

    @Test
    void tabCompletionOffersTheSubCommandsThenTheDebugArguments(@TempDir Path dir) throws IOException {
        // Suggestions are sorted and limited to what the player may run: help and toggle before
        // op, all four after it. After debug on, the debug keys are offered.
        String out = new StandInServer(dir).run("tab /editablesign ", "tab /es t", "op", "tab /editablesign ",
                "tab /editablesign debug ", "tab /editablesign debug on to");
        assertPrinted(out, "[tab] help, toggle\n", "[tab] toggle\n", "[tab] debug, help, reload, toggle\n",
                "[tab] list, off, on\n", "[tab] toggle\n");
    }
}
