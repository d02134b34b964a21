package com.welvinia.editablesign.gradient;

import org.bukkit.command.CommandSender;

/**
 * Turns the colour text of messages ({@code &} codes, hex tags and gradients) into Minecraft colour
 * codes through {@link GradientText}.
 */
public class MessageFormatter {

    /**
     * @param text the text, may be null.
     * @return the text with Minecraft colour codes, or null for null.
     */
    public static String format(String text) {
        return text == null ? null : GradientText.getInstance().format(text);
    }

    /**
     * @param sender who the text is for; colours are the same for every sender.
     * @param prefix put before the text.
     * @param text   the text.
     * @return the prefixed text with Minecraft colour codes.
     */
    public static String format(CommandSender sender, String prefix, String text) {
        return format(prefix + text);
    }

    /**
     * @see #format(String)
     */
    public static String colorize(String text) {
        return format(text);
    }
}
