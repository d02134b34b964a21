package com.welvinia.editablesign.lib.core.display;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sends a message to where it is configured to show: chat, title, subtitle and action bar.
 */
public class Messages {

    /**
     * Where a message shows; the key names it in the configuration.
     */
    public enum DisplayType {
        TITLE("title"), SUB_TITLE("subtitle"), ACTION_BAR("actionbar"), CHAT("chat");

        private final String key;

        DisplayType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Sends the message to each display; the console, or a player without displays, gets it in chat.
     *
     * @param who      the receiver.
     * @param message  the message.
     * @param duration how long a title stays, in ticks.
     * @param displays where the message shows.
     */
    public static void send(CommandSender who, String message, int duration, DisplayType... displays) {
        if (!(who instanceof Player) || displays.length == 0) {
            who.sendMessage(message);
            return;
        }
        Player player = (Player) who;
        List<DisplayType> types = Arrays.asList(displays);
        if (types.contains(DisplayType.CHAT)) {
            player.sendMessage(message);
        }
        if (types.contains(DisplayType.ACTION_BAR)) {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
        }
        if (types.contains(DisplayType.TITLE) || types.contains(DisplayType.SUB_TITLE)) {
            player.sendTitle(types.contains(DisplayType.TITLE) ? message : "",
                    types.contains(DisplayType.SUB_TITLE) ? message : "", 10, duration, 20);
        }
    }
}
