// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.command;

/** Both a {@link CommandExecutor} and a {@link TabCompleter}. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
