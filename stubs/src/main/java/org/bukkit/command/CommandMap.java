// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.command;

/** The server's commands by label. */
public interface CommandMap {
    /** Registers the command under its name and aliases, each also as fallbackPrefix:label. */
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
