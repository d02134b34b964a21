// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.command;

/** A remote console. */
public interface RemoteConsoleCommandSender extends CommandSender {
}
