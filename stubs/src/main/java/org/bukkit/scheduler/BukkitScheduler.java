// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the server's main thread. */
public interface BukkitScheduler {
    /** Runs the task after the given number of ticks (20 a second). */
    void runTaskLater(Plugin plugin, Runnable task, long delay);
}
