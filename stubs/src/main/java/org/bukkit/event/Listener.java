// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.event;

/** A class whose {@link EventHandler} methods take events. */
public interface Listener {
}
