// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.event;

/** Thrown when a listener fails to take an event. */
public class EventException extends Exception {
    public EventException(Throwable cause) {
        super(cause);
    }
}
