// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.SimplePluginManager;

/** An online player. What the player is sent is printed, one line each, with what kind of message it is. */
public class Player implements CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final Spigot spigot = new Spigot();
    private boolean op;
    private Location location;
    private Sign openSign;

    public Player(String name, Location location) {
        this.name = name;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission on the player, as a permission plug-in would. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    /** A permission set on the player, else the default that a plugin.yml gives it, else whether the player is op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission.toLowerCase());
        if (value != null) {
            return value;
        }
        switch (String.valueOf(((SimplePluginManager) Bukkit.getPluginManager()).getPermissionDefault(permission))) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> set = new LinkedHashSet<>();
        permissions.forEach((permission, value) -> set.add(new PermissionAttachmentInfo(permission, value)));
        return set;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[chat] " + message);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (title != null && !title.isEmpty()) {
            System.out.println("[title] " + title);
        }
        if (subtitle != null && !subtitle.isEmpty()) {
            System.out.println("[subtitle] " + subtitle);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        System.out.println("[sound] " + sound);
    }

    /** Opens the sign editor, showing the sign's lines. */
    public void openSign(Sign sign) {
        openSign = sign;
        System.out.println("[sign editor] " + String.join(" | ", sign.getLines()));
    }

    /** The sign whose editor is open, or null; the console closes the editor when the player finishes. */
    public Sign getOpenSign() {
        return openSign;
    }

    public void closeSign() {
        openSign = null;
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Messages in Minecraft's component form. */
    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            System.out.println(position == ChatMessageType.ACTION_BAR ? "[action bar] " + text : "[chat] " + text);
        }
    }
}
