/*
 * Checks add-on loading end to end. Each test puts a jar into the data folder's addons folder
 * before the server starts, types console lines through StandInServer.run and matches the printed
 * lines in order with assertPrinted. The jar is either the separately built example add-on or one
 * that addOnJar makes from a single test class, so RefusingAddOn and TooNewAddOn act as real
 * add-ons here.
 */
package com.welvinia.editablesign;

import static com.welvinia.editablesign.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AddOnTest {

    @Test
    void theExampleAddOnLoadsAnswersHelpsAndRefusesLockedSigns(@TempDir Path dir) throws IOException {
        StandInServer server = new StandInServer(dir);
        // The jar must be in the addons folder before run, because the add-on loads while the
        // plug-in starts, ahead of the enabled line.
        Path addons = Files.createDirectories(server.dataFolder().resolve("addons"));
        Files.copy(StandInServer.EXAMPLE_ADDON_JAR, addons.resolve("example.jar"));
        // A click on the sign reading Locked and chest is refused, while the one reading Open gets
        // the editor. Tab completion of ex offers the add-on's own sub-command.
        String out = server.run("/editablesign example", "/editablesign help", "tab /editablesign ex", "/editablesign",
                "place 1 64 1", "finish Locked|chest||", "click 1 64 1", "place 2 64 2", "finish Open|||", "click 2 64 2");
        assertTrue(Files.exists(addons.resolve("Example.yml")));
        assertPrinted(out, "Loading add-on ExampleAddon", "EditableSign version 1.0.0 enabled.",
                "[chat] \u00a7bThe example add-on is here.",
                "[chat] \u00a7b/editablesign example\u00a77: the example add-on, for EditableSign v1.0.0", "[tab] example",
                "[chat] \u00a7cThis sign is locked.", "[sign editor] Open |  |  | ");
    }

    @Test
    void anAddOnThatNeedsANewerPluginIsRefusedAndThePluginStillStarts(@TempDir Path dir) throws IOException {
        StandInServer server = new StandInServer(dir);
        // TooNewAddOn asks for 1.10, above the built 1.0.0, so loading it fails.
        addOnJar(server, TooNewAddOn.class);
        String out = server.run("/editablesign");
        // The error is reported, yet the plug-in still enables and the toggle still works.
        assertPrinted(out, "Loading add-on TooNewAddOn", "Could not load add-on TooNewAddOn: see the error below.",
                "InvalidPluginException: This add-on requires 1.10 or newer", "EditableSign version 1.0.0 enabled.",
                "[chat] \u00a7aEdit mode is on");
    }

    @Test
    void anAddOnsPostChecksCancelThePlacingAndTheSignChange(@TempDir Path dir) throws IOException {
        StandInServer server = new StandInServer(dir);
        addOnJar(server, RefusingAddOn.class);
        // Placing at y -1 fails RefusingAddOn's place check, so the block stays air. The editor
        // still opens on the y 64 sign, but the a|b|c|d change is refused and the old lines stay.
        String out = server.run("place 1 -1 1", "look 1 -1 1", "/editablesign", "place 1 64 1", "finish old|||",
                "click 1 64 1", "finish a|b|c|d", "look 1 64 1", "/editablesign help", "/editablesign");
        assertPrinted(out, "[server] The placing was cancelled.", "[block] AIR", "[sign editor] old",
                "[chat] RefusingAddOn refuses the change.", "[server] The sign change was cancelled.",
                "[sign] old |  |  | ", "[chat] \u00a7b/editablesign help\u00a77: this help", "[chat] \u00a77Edit mode is off.");
    }

    /** A jar in the add-ons folder with the add-on's class. */
    private static void addOnJar(StandInServer server, Class<?> addOn) throws IOException {
        Path addons = Files.createDirectories(server.dataFolder().resolve("addons"));
        // The class name becomes its path inside the jar, e.g.
        // com/welvinia/editablesign/RefusingAddOn.class. Only that one class file is packed.
        String name = addOn.getName().replace('.', '/') + ".class";
        try (OutputStream file = Files.newOutputStream(addons.resolve(addOn.getSimpleName() + ".jar"));
                JarOutputStream jar = new JarOutputStream(file);
                InputStream in = addOn.getClassLoader().getResourceAsStream(name)) {
            jar.putNextEntry(new JarEntry(name));
            in.transferTo(jar);
        }
    }
}
