package com.welvinia.editablesign.lib.core.version;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Versions of the server and of the plugin.
 */
public final class VersionChecker {

    private VersionChecker() {
    }

    /**
     * @return the last part of the server implementation's package, such as v1_20_R3.
     */
    public static String getNmsVersion() {
        final String name = Bukkit.getServer().getClass().getPackage().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * @param plugin   the plugin.
     * @param required the lowest version that is needed, such as 1.2.
     * @return true if the plugin's version is the required one or newer.
     */
    public static boolean isCompatible(final Plugin plugin, final String required) {
        final String[] have = plugin.getDescription().getVersion().split("\\.");
        final String[] need = required.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            final int difference = part(have, i) - part(need, i);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return true;
    }

    /**
     * @see #isCompatible(Plugin, String)
     */
    public static boolean isSupported(final Plugin plugin, final String required) {
        return isCompatible(plugin, required);
    }

    private static int part(final String[] parts, final int index) {
        if (index >= parts.length) {
            return 0;
        }
        final String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
