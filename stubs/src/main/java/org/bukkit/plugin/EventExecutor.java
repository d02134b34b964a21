// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

/** Hands an event to a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
