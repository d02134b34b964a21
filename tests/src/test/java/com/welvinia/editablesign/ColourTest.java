/*
 * Checks that GradientText turns ampersand codes, hex colour forms and gradients into section-sign
 * codes, both by calling format directly and through a configured message that the server prints.
 * It also checks that a message's own display setting, or else the global one, decides where the
 * message appears.
 */
package com.welvinia.editablesign;

import static com.welvinia.editablesign.StandInServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welvinia.editablesign.gradient.GradientText;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColourTest {
    /**
     * #ff0000 in section form: §x, then one section code per hex digit.
     */
    static final String RED = "\u00a7x\u00a7f\u00a7f\u00a70\u00a70\u00a70\u00a70";

    private static String format(String text) {
        return GradientText.getInstance().format(text);
    }

    @Test
    void aMessageShowsItsCodesHexTagsAndGradientsInMinecraftCodes(@TempDir Path dir) throws IOException {
        String out = new StandInServer(dir).config("Edit mode is on: right-click a sign to edit it.",
                "&l&#ff0000On <#000000>abc</#ffffff>").run("/editablesign");
        // Black to white over three letters: b, at the midpoint of 0 and 255, comes out as 7f
        // (127), and c gets the end colour itself.
        assertPrinted(out, "[chat] \u00a7a\u00a7l" + RED + "On \u00a7x\u00a70\u00a70\u00a70\u00a70\u00a70\u00a70a"
                + "\u00a7x\u00a77\u00a7f\u00a77\u00a7f\u00a77\u00a7fb\u00a7x\u00a7f\u00a7f\u00a7f\u00a7f\u00a7f\u00a7fc\n");
    }

    @Test
    void bothGradientFormsRunFromTheStartColourToTheEndColour() {
        // From 0000ff to 00ff00 the blue falls while the green rises, and the ! after the closing
        // tag stays uncoloured.
        String expected = "\u00a7x\u00a70\u00a70\u00a70\u00a70\u00a7f\u00a7fa\u00a7x\u00a70\u00a70\u00a77\u00a7f\u00a77"
                + "\u00a7fb\u00a7x\u00a70\u00a70\u00a7f\u00a7f\u00a70\u00a70c!";
        assertEquals(expected, format("<#0000ff>abc</#00ff00>!"));
        assertEquals(expected, format("{#0000ff>}abc{#00ff00<}!"));
    }

    @Test
    void everyHexFormAndAmpersandCodesBecomeSectionCodes() {
        assertEquals(RED + "r", format("&#ff0000r"));
        assertEquals(RED + "r", format("&x&f&f&0&0&0&0r"));
        // The bare # form keeps upper-case digits, so they are lowered before comparing.
        assertEquals(RED + "r", format("#FF0000r").replace('F', 'f'));
        // Codes ignore case, so &L becomes §l, while an ampersand followed by a space stays as
        // text.
        assertEquals("\u00a7ar\u00a7lb & c", format("&ar&Lb & c"));
        // A doubled section sign is dropped.
        assertEquals("ab", format("a\u00a7\u00a7b"));
    }

    @Test
    void aMessageShowsWhereItsDisplayOrElseTheGlobalDisplaySays(@TempDir Path dir) throws IOException {
        String subtitle = new StandInServer(dir).config("display: chat, actionbar", "display: subtitle").run("/editablesign");
        assertPrinted(subtitle, "[subtitle] \u00a7aEdit mode is on");
        assertFalse(subtitle.contains("[title]") || subtitle.contains("Edit mode is on: right-click a sign to edit it.\n[a"));
        String title = new StandInServer(dir).config("display: chat, actionbar", "display: Title").run("/editablesign");
        assertPrinted(title, "[title] \u00a7aEdit mode is on");
        assertFalse(title.contains("[subtitle]") || title.contains("[chat] \u00a7aEdit"));
        // With global chat off and action bar on, the unknown sub-command message goes only to the
        // action bar.
        String global = new StandInServer(dir).config("  chat: true", "  chat: false", "  actionbar: false",
                "  actionbar: true").run("/editablesign foo");
        assertPrinted(global, "[action bar] \u00a7cUnknown sub-command.");
        assertFalse(global.contains("[chat] \u00a7cUnknown"));
    }
}
