// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** The server's command map: known commands by lower-case label. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            knownCommands.putIfAbsent(label.toLowerCase(), command);
            knownCommands.put(fallbackPrefix.toLowerCase() + ":" + label.toLowerCase(), command);
        }
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    /** Registers the commands that the plug-in's plugin.yml names, with their aliases. */
    @SuppressWarnings("unchecked")
    public void registerPluginCommands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, details) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = details == null ? null : details.get("aliases");
            if (aliases instanceof List) {
                command.setAliases((List<String>) aliases);
            }
            register(plugin.getDescription().getName(), command);
        });
    }

    /** Runs a command line (without its slash); false when no command has its label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) {
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The completions of a command line's last argument, or null when no command has its label. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command command = getCommand(parts[0]);
        return command == null ? null : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }
}
