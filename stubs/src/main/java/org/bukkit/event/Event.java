// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners that take it. */
public abstract class Event {
    private boolean cancelled;

    /** For the events that are {@link Cancellable}. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** For the events that are {@link Cancellable}. */
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
