/*
 * Checks the sign editor through the server. Place opens the editor on a new sign, a click opens
 * it on an existing one in edit mode, finish sends the edited lines separated by bars, and look
 * prints the sign. The tests count editor openings and match printed lines to cover replacements,
 * colours, logging, allowEditing, ignored worlds, cooldowns, and moving or quitting.
 */
package com.welvinia.editablesign;

import static com.welvinia.editablesign.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignEditorTest {

    private static int editors(String out) {
        // Limit -1 keeps trailing empty pieces, so the number of pieces minus one is the count:
        // x[sign editor] splits in two, giving 1.
        return out.split("\\[sign editor]", -1).length - 1;
    }

    @Test
    void aPlayerInEditModeEditsTheSignsLines(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).run("place 1 64 1", "finish old|text||", "/editablesign", "click 1 64 1",
                "finish new|lines|here|!", "look 1 64 1");
        assertPrinted(out, "[sign editor] old | text |  | ", "[action bar] \u00a7x\u00a75\u00a75\u00a7f\u00a7f\u00a7f\u00a7fT",
                "[sound] ENTITY_EXPERIENCE_ORB_PICKUP", "[sign] new | lines | here | !");
    }

    @Test
    void linesGetTheReplacementsAndColoursOrLoseTheirColours(@TempDir Path dir) throws IOException {
        String[] input = {"/editablesign", "place 1 64 1", "finish |||", "click 1 64 1",
            "finish &aDarn it|<#000000>ab</#ffffff>|&#ff0000x|y", "look 1 64 1"};
        // The pattern matches whatever the case, and each match becomes stars of its own length,
        // so Darn becomes ****.
        StandInServer server = new StandInServer(dir).config("patterns: []", "patterns: ['(?i)darn']");
        assertPrinted(server.run(input), "[sign] \u00a7a**** it | \u00a7x\u00a70\u00a70\u00a70\u00a70\u00a70\u00a70a"
                + "\u00a7x\u00a7f\u00a7f\u00a7f\u00a7f\u00a7f\u00a7fb | " + ColourTest.RED + "x | y\n");
        // config starts again from the jar's file, so the darn pattern is gone and only the
        // colours are stripped.
        server.config("colors: format", "colors: strip");
        assertPrinted(server.run(input), "[sign] Darn it | ab | x | y\n");
    }

    @Test
    void aChangeIsLoggedWhereLogChangesIsSet(@TempDir Path dir) throws IOException {
        String[] input = {"/editablesign", "place 1 64 1", "finish |||", "click 1 64 1", "finish a|b|c|d"};
        StandInServer server = new StandInServer(dir);
        assertPrinted(server.run(input), "EditableSign: Steve changed the sign at world 1 64 1: a | b | c | d");
        assertFalse(server.config("logChanges: true", "logChanges: false").run(input).contains("changed the sign"));
    }

    @Test
    void withoutEditModeNoEditorOpensUnlessAllowEditingIsSet(@TempDir Path dir) throws IOException {
        // Placing opens an editor by itself. Clicking 2 64 2, where nothing was placed, never
        // does.
        String[] input = {"place 1 64 1", "finish |||", "click 1 64 1", "click 2 64 2"};
        StandInServer server = new StandInServer(dir);
        // Only the placing editor opens until allowEditing lets a click outside edit mode open one
        // too.
        assertEquals(1, editors(server.run(input)));
        assertEquals(2, editors(server.config("allowEditing: false", "allowEditing: true").run(input)));
    }

    @Test
    void signsOfAnIgnoredWorldAreNotEdited(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).config("ignoredWorlds: []", "ignoredWorlds: [world]")
                .run("/editablesign", "place 1 64 1", "finish |||", "click 1 64 1");
        // Only the placing editor opens; the click in the ignored world opens none.
        assertEquals(1, editors(out));
    }

    @Test
    void aRunningCooldownRefusesTheNextEditor(@TempDir Path dir) throws IOException {
        String[] input = {"/editablesign", "place 1 64 1", "finish |||", "click 1 64 1", "finish |||", "click 1 64 1"};
        for (String cooldown : new String[] {"signMenuCooldown: ", "editMenuCooldown: "}) {
            String out = new StandInServer(dir).config(cooldown + "0", cooldown + "60").run(input);
            // The placing and the first click open editors, and the second click hits the
            // 60-second cooldown, for either setting.
            assertEquals(2, editors(out), cooldown);
            assertPrinted(out, "[chat] \u00a7cPlease wait 60s before editing another sign.");
        }
    }

    @Test
    void movingToAnotherBlockOrQuittingStopsEditing(@TempDir Path dir) throws IOException {
        // The first move stays within the same block, so that edit is formatted. After leaving the
        // block, or after quitting, the lines are stored raw with &a.
        String out = new StandInServer(dir).run("/editablesign", "place 1 64 1", "finish |||", "click 1 64 1",
                "move 0.9 64.5 0.1", "finish &aa|||", "look 1 64 1", "click 1 64 1", "move 3 64 3", "finish &ab|||",
                "look 1 64 1", "click 1 64 1", "quit", "finish &ac|||", "look 1 64 1", "click 1 64 1");
        assertPrinted(out, "[sign] \u00a7aa |  |  | ", "[sign] &ab |  |  | ", "[sign] &ac |  |  | ");
        // Placing plus three clicks; the click after quit opens none.
        assertEquals(4, editors(out));
    }
}
