// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.SimplePluginManager;

/** The registered listeners of the server. */
public final class HandlerList {
    private HandlerList() {
    }

    /** Unregisters every handler of the listener. */
    public static void unregisterAll(Listener listener) {
        ((SimplePluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
    }
}
