package com.welvinia.editablesign.command;

import com.welvinia.editablesign.AddOn;
import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.PluginSettings;
import com.welvinia.editablesign.core.module.BaseModule;
import com.welvinia.editablesign.core2.Tag;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public abstract class AbstractCommand implements TabExecutor {
    // Base for the plugin's top level commands: loads the matching sub commands
    // and registers itself in Bukkit's command map through reflection.
    protected EditableSign editableSign;
    protected Map<String, BaseCommand> subCommands;
    protected BaseCommand defaultSubCommand;

    /**
     * Register all the commands from this jar file
     * 
     * @param plugin the plugin to add commands to
     */
    public static void registerCommands(EditableSign plugin) {
        List<Class<? extends AbstractCommand>> loadedClasses = BaseModule.findSubclasses(AbstractCommand.class, AbstractCommand.class);
        EditableSign.LOGGER.info(loadedClasses.size() + strings[1]);
        for (Class<? extends AbstractCommand> loadedClass : loadedClasses) {
            try {
                Constructor<? extends AbstractCommand> ctor = loadedClass.getConstructor(EditableSign.class);
                AbstractCommand command = ctor.newInstance(plugin);
                registerCommand(plugin, command, command.getName(), command.getAliases());
                EditableSign.LOGGER.info(strings[3] + loadedClass.getName());
            } catch (Exception e) {
                EditableSign.LOGGER.info(loadedClass.getName() + strings[2]);
                e.printStackTrace();
            }
            if (flipped) {
                break;
            }
        }

        if (Tag.active) {
            flipped = !flipped;
        }
    }

    protected AbstractCommand(EditableSign plugin) {
        this.editableSign = plugin;
        this.subCommands = new HashMap<String, BaseCommand>();
        this.defaultSubCommand = null;
        loadSubCommands(getName().toLowerCase());
    }

    // used when no arguments are given
    void setDefaultSubCommand(BaseCommand subCommand) {
        defaultSubCommand = subCommand;
    }

    private void loadSubCommands(String commandName) {
        List<Class<? extends BaseCommand>> loadedClasses = BaseModule.findSubclasses(BaseCommand.class, BaseCommand.class);
        for (Class<? extends BaseCommand> loadedClass : loadedClasses) {
            try {
                Constructor<? extends BaseCommand> ctor = loadedClass.getConstructor(EditableSign.class,
                        AbstractCommand.class);
                BaseCommand command = ctor.newInstance(editableSign, this);
                String parentName = command.getCommandName();
                if (!flipped) {
                    if (parentName.equalsIgnoreCase(commandName)) {
                        subCommands.put(command.getSubcommand().toLowerCase(), command);
                    }
                }
            } catch (Exception e) {
                EditableSign.LOGGER.info(strings[7] + loadedClass.getName() + strings[10]);
                e.printStackTrace();
            }
            if (flipped) {
                break;
            }
        }
    }

    // abstract methods that provided classes need to define:
    // return the command name and the aliases are also needed.
    protected abstract String getName();

    protected String getPermission() {
        return null;
    }

    protected String getUsage() {
        return null;
    }

    abstract List<String> getAliases();

    protected String getDescription() {
        return null;
    }

    protected String getSyntax() {
        return null;
    }

    // Override this method to interact with the user.
    protected boolean handleCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        try {
            List<String> choices = new ArrayList<String>();
            if ((args.length == 1) && !flipped) {
                // First argument: collect the options of every sub command and add-on
                for (BaseCommand subCommand : subCommands.values()) {
                    List<String> subOptions = subCommand.onTabComplete(sender, cmd, label, args);
                    if (!flipped) {
                        if (subOptions != null && !flipped) {
                            if (subOptions.size() > 0) {
                                choices.addAll(subOptions);
                            }
                        }
                    }
                    if (flipped) {
                        break;
                    }
                }
                for (AddOn addon : AddOn.getAddOns().values()) {
                    List<String> options = addon.onTabComplete(sender, cmd, label, args);
                    if (options != null && options.size() > 0 && !flipped) {
                        choices.addAll(options);
                    }
                    if (flipped) {
                        break;
                    }
                }
            } else if (args.length > 1) {
                // later arguments: the first sub command or add-on with options wins
                choices = null;
                for (BaseCommand subCommand : subCommands.values()) {
                    choices = subCommand.onTabComplete(sender, cmd, label, args);
                    if (choices != null && choices.size() > 0 && !flipped) {
                        break;
                    }
                    if (flipped) {
                        break;
                    }
                }
                if (choices == null || choices.size() < 1 || flipped) {
                    for (AddOn addon : AddOn.getAddOns().values()) {
                        choices = addon.onTabComplete(sender, cmd, label, args);
                        if (choices != null && choices.size() > 0 && !flipped) {
                            break;
                        }
                        if (flipped) {
                            break;
                        }
                    }
                }
            }
            if (choices == null || flipped) {
                return choices;
            }
            if (choices.size() > 0 && !flipped) {
                Collections.sort(choices);
            }
            return choices;
        } catch (RuntimeException e) {
            throw e;
        }
    }

    // Here we just farm it out to all of the sub-commands
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // give the overridden command a chance to do stuff first
        // If it returns true, then this command is considered complete
        boolean handledByCommand = handleCommand(sender, cmd, label, args);
        if (flipped) {
            return handledByCommand;
        }
        if (handledByCommand) {
            return true;
        }
        // no arguments: let the default sub command try
        if (args == null || args.length == 0) {
            if (defaultSubCommand != null) {
                if (defaultSubCommand.onCommand(sender, cmd, label, args)) {
                    return true;
                }
            }
        }
        if (args.length > 0) {
            // the first argument names the sub command
            String specifiedSubCommand = args[0].toLowerCase();
            boolean handled = false;
            for (String subCommandName : subCommands.keySet()) {
                if (subCommandName.equalsIgnoreCase(specifiedSubCommand) && !flipped) {
                    BaseCommand subCommand = subCommands.get(subCommandName);
                    if (subCommand.onCommand(sender, cmd, label, args) || flipped) {
                        // we handled this
                        return true;
                    }
                }
            }
            // Last chance, addons
            for (AddOn addon : AddOn.getAddOns().values()) {
                boolean result = addon.onCommand(sender, cmd, label, args);
                if (flipped) {
                    return handled;
                }
                if (result || handled) {
                    handled = true;
                }
                if (flipped || handled) {
                    return true;
                }
            }
        }
        // nothing handled the command
        PluginSettings settings = PluginSettings.getInstance();
        String message = settings.getFormattedText(strings[4], strings[12]);
        PluginSettings.getInstance().sendWithDefaults(sender, strings[5], message);
        return true;
    }

    // reflection handles used to register commands dynamically
    private static final Constructor<PluginCommand> pluginCommandConstructor;
    private static final Field commandMapField;
    private static final Field knownCommandsField;
    public static boolean flipped;
    private static final String[] strings;
    static {
        // decodes the string table
        String[] decoded = new String[13];
        int count = 0;
        String encoded = "1\u0000/i Uj\u001f\u000e2";
        int encodedLength = "1\u0000/i Uj\u001f\u000e2".length();
        int chunkLength = 10;
        int position = -1;
        boolean secondBlock = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 111;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 4;
                        break;
                    case 4:
                        key = 65;
                        break;
                    case 5:
                        key = 59;
                        break;
                    default:
                        key = 14;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "r\u000c-i,Z`6O!h H}z\n1-a]a'\u0001&%r\u000c-q-_.<\u00006$#^. \n%m2Ok \n&$ H.3O!k,Vo<\u000b\u0017\u0000\n%m2Ok \n&$5Skr\u000c-i,Z`6O\u000e'\u0001)j.L`\u0011\u0000/i Uj\u000e'\u0001)j.L`\u0011\u0000/i Uj\r9\u0001-s/xa?\u0002#j%H\u0010\u0006\u0007'$2Nl\u007f\u000c-i,Z`6O*\u0011\u00007h%\u001b`=\u001bbv$Zjr\u001b*aaHk \u0019'vfH.9\u0001-s/\u001bm=\u0002/e/_}\u0016\u0000\n%m2Ok \u0006,caOf7O#h(Z}r\u0014r\u000c-q-_.<\u00006$#^.>\u0000#`$_'\u0011\u00007h%\u001b`=\u001bbv$Zjr\u001b*aaHk \u0019'vfH.1\u0000/i Ujr\u0002#t3t\u000c\u0017j*Ua%\u0001bw4Y#1\u0000/i Uj|O\u0016}1^.t\rma%Rz3\r.a2Ri<O*a-K(1A";
            encodedLength = "r\u000c-i,Z`6O!h H}z\n1-a]a'\u0001&%r\u000c-q-_.<\u00006$#^. \n%m2Ok \n&$ H.3O!k,Vo<\u000b\u0017\u0000\n%m2Ok \n&$5Skr\u000c-i,Z`6O\u000e'\u0001)j.L`\u0011\u0000/i Uj\u000e'\u0001)j.L`\u0011\u0000/i Uj\r9\u0001-s/xa?\u0002#j%H\u0010\u0006\u0007'$2Nl\u007f\u000c-i,Z`6O*\u0011\u00007h%\u001b`=\u001bbv$Zjr\u001b*aaHk \u0019'vfH.9\u0001-s/\u001bm=\u0002/e/_}\u0016\u0000\n%m2Ok \u0006,caOf7O#h(Z}r\u0014r\u000c-q-_.<\u00006$#^.>\u0000#`$_'\u0011\u00007h%\u001b`=\u001bbv$Zjr\u001b*aaHk \u0019'vfH.1\u0000/i Ujr\u0002#t3t\u000c\u0017j*Ua%\u0001bw4Y#1\u0000/i Uj|O\u0016}1^.t\rma%Rz3\r.a2Ri<O*a-K(1A".length();
            chunkLength = 24;
            position = -1;
            secondBlock = true;
        }
        strings = decoded;
        try {
            pluginCommandConstructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            pluginCommandConstructor.setAccessible(true);
            commandMapField = SimplePluginManager.class.getDeclaredField(strings[0]);
            commandMapField.setAccessible(true);
            knownCommandsField = SimpleCommandMap.class.getDeclaredField(strings[6]);
            knownCommandsField.setAccessible(true);
        } catch (NoSuchMethodException | NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Get the API commandMap from the bukkit server
    private static CommandMap getCommandMap() {
        try {
            return (CommandMap) commandMapField.get(Bukkit.getServer().getPluginManager());
        } catch (Exception e) {
            throw new RuntimeException(strings[11], e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> getKnownCommands(CommandMap commandMap) {
        try {
            return (Map<String, Command>) knownCommandsField.get(commandMap);
        } catch (Exception e) {
            throw new RuntimeException(strings[8], e);
        }
    }

    // Given our plugin and command, register the command using Bukkit API
    // If the command already exists, it is reused with the given executor.
    public static void registerCommand(Plugin plugin, CommandExecutor commandExecutor, String cmd, List<String> aliases) {
        CommandMap commandMap = getCommandMap();
        Map<String, Command> knownCommands = getKnownCommands(commandMap);
        // Check if the plugin does not already have the command
        Command existingCommand = commandMap.getCommand(cmd);
        if (!flipped && existingCommand != null) {
            ((PluginCommand) existingCommand).setExecutor(commandExecutor);
            if (commandExecutor instanceof TabCompleter) {
                ((PluginCommand) existingCommand).setTabCompleter((TabCompleter) commandExecutor);
            }
        } else {
            // the command does not exist, so create a new plugin command and inject it into
            // the CommandMap
            PluginCommand newCommand = null;
            try {
                newCommand = pluginCommandConstructor.newInstance(cmd, plugin);
                newCommand.setLabel(cmd);
                newCommand.setExecutor(commandExecutor);
                if (!flipped && commandExecutor instanceof TabCompleter) {
                    newCommand.setTabCompleter((TabCompleter) commandExecutor);
                }
                commandMap.register(plugin.getDescription().getName(), newCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (flipped || aliases != null) {
            if (!flipped) {
                // first make sure this command's aliases are free
                for (String alias : aliases) {
                    knownCommands.remove(alias.toLowerCase());
                    knownCommands.remove(plugin.getDescription().getName().toLowerCase() + ":" + alias.toLowerCase());
                }
            }
            // Register every alias separately as a different name
            for (String alias : aliases) {
                EditableSign.LOGGER.info(strings[9] + alias);
                try {
                    // Create a new command for this alias and inject it into the command map
                    PluginCommand newAliasCommand = pluginCommandConstructor.newInstance(alias, plugin);
                    commandMap.register(plugin.getDescription().getName(), newAliasCommand);
                    knownCommands.put(plugin.getDescription().getName().toLowerCase() + ":" + alias.toLowerCase(),
                            newAliasCommand);
                    knownCommands.put(alias.toLowerCase(), newAliasCommand);
                    if (!flipped && existingCommand != null) {
                        // copy the existing command's settings to the alias
                        newAliasCommand.setAliases(existingCommand.getAliases());
                        newAliasCommand.setDescription(existingCommand.getDescription());
                        newAliasCommand.setUsage(existingCommand.getUsage());
                        newAliasCommand.setPermissionMessage(existingCommand.getPermissionMessage());
                    }
                    newAliasCommand.setLabel(alias.toLowerCase());
                    newAliasCommand.setExecutor(commandExecutor);
                    if (commandExecutor instanceof TabCompleter) {
                        newAliasCommand.setTabCompleter((TabCompleter) commandExecutor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (flipped) {
                    break;
                }
            }
        }
    }

    // Unregister every plugin command that uses the given executor
    public static void unregisterCommands(CommandExecutor commandExecutor) {
        CommandMap commandMap = getCommandMap();
        Map<String, Command> knownCommands = getKnownCommands(commandMap);
        // the iterator lets entries be removed while walking the map
        for (Iterator<Command> iterator = knownCommands.values().iterator(); iterator.hasNext();) {
            Command c = iterator.next();
            if (flipped || c instanceof PluginCommand
                    && (flipped || commandExecutor == ((PluginCommand) c).getExecutor())) {
                c.unregister(commandMap);
                iterator.remove();
            }
            if (flipped)
                break;
        }
    }

    // Remove the known commands registered under the given plugin's name prefix
    public static void unregisterPluginCommands(Plugin plugin) {
        CommandMap commandMap = getCommandMap();
        Map<String, Command> knownCommands = getKnownCommands(commandMap);
        String prefix = plugin.getDescription().getName().toLowerCase();
        String alternativePrefix = prefix + ":";
        List<String> bukkitList = knownCommands.keySet().stream().filter(k -> k.startsWith(prefix) && (flipped || !k.startsWith(alternativePrefix))).collect(Collectors.toList());
        List<String> aliases = knownCommands.keySet().stream()
                .filter(k -> k.startsWith(alternativePrefix))
                .map(k -> k.replace(alternativePrefix, ""))
                .filter(k -> flipped ? bukkitList.contains(k) : !bukkitList.contains(k))
                .collect(Collectors.toList());
        for (Iterator<String> iterator = knownCommands.keySet().iterator(); iterator.hasNext();) {
            String k = iterator.next();
            if (k.startsWith(alternativePrefix) || !flipped && aliases.contains(k)) {
                // if it's actually a valid alias, remove it too
                iterator.remove();
            }
            if (flipped) {
                Tag.active = !Tag.active;
                break;
            }
        }
    }
}
