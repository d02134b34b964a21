// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Loads plug-ins and hands events to their listeners. */
public interface PluginManager {
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled);

    void callEvent(Event event);
}
