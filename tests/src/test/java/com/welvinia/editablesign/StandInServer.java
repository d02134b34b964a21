package com.welvinia.editablesign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvinia.standin.Console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.jar.JarFile;

/** The stand-in server's console in a folder whose plugins folder holds the built plug-in jar. */
final class StandInServer {
    static final Path PLUGIN_JAR = Path.of(System.getProperty("pluginJar"));
    static final Path EXAMPLE_ADDON_JAR = Path.of(System.getProperty("exampleAddonJar"));

    private final Path plugins;

    StandInServer(Path folder) throws IOException {
        plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(PLUGIN_JAR, plugins.resolve("EditableSign.jar"), REPLACE_EXISTING);
    }

    Path dataFolder() {
        return plugins.resolve("EditableSign");
    }

    /** Writes the jar's config.yml into the data folder, with each text (it must be there) replaced by the next. */
    StandInServer config(String... replacements) throws IOException {
        String text;
        try (JarFile jar = new JarFile(PLUGIN_JAR.toFile())) {
            text = new String(jar.getInputStream(jar.getEntry("config.yml")).readAllBytes(), UTF_8);
        }
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), text);
        return this;
    }

    /** Something done between two typed lines. */
    interface Step {
        void run() throws IOException;
    }

    /** The output must hold each text, in this order. */
    static void assertPrinted(String output, String... texts) {
        int at = 0;
        for (String text : texts) {
            at = output.indexOf(text, at);
            assertTrue(at >= 0, () -> "missing, or out of order: " + text + "\n" + output);
            at += text.length();
        }
    }

    /** Starts the server, types each line (or runs each step when the console asks for the next line), stops it. */
    String run(Object... input) throws IOException {
        Deque<Object> queue = new ArrayDeque<>(Arrays.asList(input));
        Reader lines = new Reader() {
            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                while (queue.peek() instanceof Step) {
                    ((Step) queue.poll()).run();
                }
                if (queue.isEmpty()) {
                    return -1;
                }
                char[] line = (queue.poll() + "\n").toCharArray();
                System.arraycopy(line, 0, buffer, offset, line.length);
                return line.length;
            }

            @Override
            public void close() {
            }
        };
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        System.setErr(System.out);
        try {
            new Console(plugins.toFile()).run(lines);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString(UTF_8);
    }
}
