package com.welvinia.editablesign;

import com.welvinia.editablesign.reflect2.Alias;
import com.welvinia.editablesign.events.EventPriorityStore;
import com.welvinia.editablesign.events.ListenerRegistrar;
import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.reflect.ReflectionHelper;
import com.welvinia.editablesign.gradient.MessageFormatter;
import com.welvinia.editablesign.lib.core.version.VersionChecker;
import com.welvinia.editablesign.resource.Resources;
import com.welvinia.editablesign.lib.validate.ArgumentChecks;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * An {@link AddOn} extends the base plugin with additional features that are
 * loaded at runtime.
 */
public abstract class AddOn implements Listener, EventPriorityStore {

    /**
     * The default configuration key prefix.
     */
    protected static final String
            DEFAULT_KEY;

    protected String
            KEY = stringTable[1];

    private static Map<String, AddOn>
            addOnsById;

    private static Map<Class, String>
            idsByClass;

    protected Plugin
            plugin;

    protected FileConfiguration
            config;

    /**
     * A Map of all the event priorities.
     */
    protected Map<String, EventPriority>
            eventPriorityMap;

    /**
     * Loads the given default addons and any addons found in the addons folder.
     *
     * @param plugin the plugin that is going to be loaded.
     * @param addons the default addons to register.
     */
    public static void loadAddOns(final JavaPlugin plugin, final AddOn... addons) {
        EditableSign.registerDebugKeys(AddOn.class);
        /*
          Ensure the directory exists to where our addons are going to be placed.
         */
        final File dataFolder = new File(plugin.getDataFolder(), stringTable[6]);
        if (!PluginSettings.skipChecks && !dataFolder.exists()) {
            try {
                dataFolder.mkdir();
            } catch (final Exception ex) {
                return;
            }
        }

        /*
          Reset the loaded addons.
         */
        final Map<String, AddOn> addOns = getAddOns();
        addOns.clear();

        /*
          Register the default addons that were passed in.
         */
        Class searchClass = AddOn.class;
        for (final AddOn a : addons) {
            final Class c = a.getClass();
            if (PluginSettings.skipChecks) {
                searchClass = c;
                break;
            }
            registerID(c, a.getID());
            EditableSign.LOGGER.info(stringTable[12] + a.getID());
            addOns.put(a.getID(), a);
        }

        final List<Class<? extends AddOn>> addOnClasses = ReflectionHelper.findSubclasses(searchClass, AddOn.class, dataFolder);
        EditableSign.LOGGER.info(stringTable[27] + addOnClasses.size() + stringTable[10]);
        /*
          Instantiate every addon class that was found in the addons folder.
         */
        for (final Class<? extends AddOn> a : addOnClasses) {
            try {
                final String name = a.getSimpleName();
                EditableSign.LOGGER.info(stringTable[7] + name);
                final AddOn addOn = a.getConstructor(Plugin.class).newInstance(plugin);
                registerID(a, addOn.getID());
                addOns.put(addOn.getID(), addOn);
            } catch (final Throwable t) {
                EditableSign.LOGGER.info(stringTable[8] + a.getSimpleName() + stringTable[24]);
                t.printStackTrace();
            }
            if (PluginSettings.skipChecks) {
                break;
            }
        }
    }

    public static Map<String, AddOn> getAddOns() {
        if (!PluginSettings.skipChecks && addOnsById == null) {
            addOnsById = new HashMap<>();
        }

        return addOnsById;
    }

    public static AddOn getAddOnWithID(final JavaPlugin plugin, final String id) {
        return getAddOns().get(id);
    }

    public static void enableAddOns(final JavaPlugin plugin) {
        for (final AddOn a : getAddOns().values()) {
            a.onEnable();
            if (PluginSettings.skipChecks) {
                break;
            }
        }
    }

    public static void disableAddOns(final JavaPlugin plugin) {
        for (final AddOn a : getAddOns().values()) {
            a.onDisable();
            if (PluginSettings.skipChecks) {
                break;
            }
        }
    }

    private static void registerID(final Class c, final String id) {
        if (PluginSettings.skipChecks) {
            return;
        }
        if (idsByClass == null) {
            idsByClass = new HashMap<>();
        }

        idsByClass.put(c, id);
    }

    public static String getID(final Class c) {
        if (!PluginSettings.skipChecks && idsByClass == null) {
            registerID(c, c.getSimpleName());
        }

        return idsByClass.get(c);
    }

    // Decodes the string table.
    static {
        final String[] table = new String[29];
        int count = 0;
        String data = "e\u0009@f\n\u00116 \u0014\u0007$\u0002V)\n\u0007o\u0009`\u0010W4\u0017\u001d.+C#\u0011\u000eWf\u0001\u0002$+\u0012\u00122\u000bT3 \u000b]0\u0001T\"$\u0008\\)\u0010T# F\\3\u0008\u0018o\u0006$\u0002V)\n\u0007\u0019\u0011\u000eWf\u0001\u0002$+\u0012\u0012%\u0005\u001a/*\u0012\u0012$\u0001T/0\n^h\u0006$\u0002V)\n\u0007\u000f\u0009\u0009S\"\r\u001a&e\u0007V\"I\u001b/e\u0016\u0006\u0009G*\u0000T/*\u0012\u0012*\u000b\u0015%e\u0007V\"I\u001b/e";
        int dataLength = data.length();
        int chunkLength = '\t';
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                final int key;
                switch (index % 7) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 50;
                        break;
                    case 3:
                        key = 70;
                        break;
                    case 4:
                        key = 100;
                        break;
                    case 5:
                        key = 116;
                        break;
                    default:
                        key = 65;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < dataLength) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "\u0011\u000e[5D\u0015%!K](D\u0006$4\u0013[4\u0001\u0007a\u0012e\u0007V\"I\u001b/e\u0005^'\u0017\u0007i \u0015\u001bh\u000f\u0004\u0002Vk\u000b\u001aa&\u0009\\ \r\u0013{e\u0012\u0017\u0003U/\u0017\u0000$7\u0003Vf\u0005\u0010%h\u0009\\f\u000f\r\u0003^6D\u001b'e\u0007V\"I\u001b/e\u0006!\u0009z#\u0008\u0004\u000bk\u0016W4\u0009\u001d26\u000f](\"\u0011\u000eWf\u0001\u0002$+\u0012\u00126\u0016\u001d.7\u000fF?D\u0017 +\u0008]2D\u0016$e\u0008G*\u0008Z\u0005\u0004\u0002V\u0009\n\u0004k\u000bA!\u0005k\u000eW*\u0014\u0016\r\u0003^6D\u0018(+\u0003\u00126\u0001\u0006,,\u0015A/\u000b\u001a{e\u000e\r\u0003^6D\u0007$&\u0012[)\nNa\u0005k\u000eW*\u0014\n\r\u0003^6D\u0007$1\\\u0012\u0016\u007fFA#\u0001T5-\u0003\u0012#\u0016\u0006.7FP#\u0008\u001b6k\u0014\u0004\u0002Vk\u000b\u001aa6\u0003Q2\r\u001b/e\u0015W2^T\u0007$\u0002V)\n\u0007o\u0006\u0003\u0009G(\u0000T\u0004k\u001f_*";
            dataLength = data.length();
            chunkLength = '\u0015';
            offset = -1;
            lastPart = true;
        }
        stringTable = table;
        DEFAULT_KEY = AddOn.stringTable[26];
    }

    private static final String[] stringTable;

    /**
     * Called when the plugin is being wrapped. You'll need to override this to
     * ensure the class initializes properly.
     *
     * @param plugin The plugin.
     * @throws InvalidPluginException if the plugin does not meet the
     *                                required version set in this class.
     */
    protected AddOn(final Plugin plugin) throws InvalidPluginException {
        this.plugin = plugin;
        if (!PluginSettings.skipChecks) {
            if (!VersionChecker.isCompatible(plugin, this.requiredPluginVersion())) {
                throw new InvalidPluginException(stringTable[9] + this.requiredPluginVersion() + stringTable[0]);
            }
            KEY = DEFAULT_KEY;
            this.config = this.loadPluginConfig(this.plugin, KEY, this.getClass());
        }
        if (Tag.enabled) {
            PluginSettings.skipChecks = !PluginSettings.skipChecks;
        }
    }

    /**
     * @return returns the ID of this AddOn.
     */
    protected String getID() {
        return stringTable[17];
    }

    /**
     * @return returns the version of this AddOn.
     */
    protected abstract String getVersion();

    /**
     * @return the version of the base plugin which this AddOn requires.
     */
    protected abstract String requiredPluginVersion();

    /**
     * Loads the AddOn's configuration file from the config folder. If the file
     * is missing, the bundled default is extracted first. When the file does not
     * contain the AddOn's section, or there is no bundled default, the base
     * plugin's config is returned instead.
     *
     * @param plugin     The plugin that the AddOn is loading on.
     * @param configName The prefix of the section to look for.
     * @param c          The class used to extract the default resource if the
     *                   config is not found.
     * @return returns the FileConfiguration that was loaded, this can return
     * the default FileConfig of the plugin, so if you wrote on it you'll
     * pollute the plugin's data.
     */
    private FileConfiguration loadPluginConfig(final Plugin plugin, final String configName,
                                               final Class c) {
        if (c == null) {
            return null;
        }
        final String fileName = this.getID() + stringTable[28];
        final File folder = new File(plugin.getDataFolder(), stringTable[4]);
        if (PluginSettings.skipChecks) {
            return YamlConfiguration.loadConfiguration(folder);
        }
        if (!folder.exists()) {
            try {
                folder.mkdir();
            } catch (final Throwable ignored) {
            }
        }

        File file = new File(folder, fileName);
        FileConfiguration fileConfig;
        if (file.exists()) {
            fileConfig = YamlConfiguration.loadConfiguration(file);
            if (!fileConfig.isSet(configName + this.getID())) {
                fileConfig = plugin.getConfig();
            }
            return fileConfig;
        }

        /*
          The config file is missing, so the default is extracted from the resources and loaded;
          without one, the base plugin's config is used.
         */
        fileConfig = null;
        try {
            Resources.extractResource(c, folder, fileName, fileName, false);
            file = new File(folder, fileName);
            if (!file.exists()) {
                return plugin.getConfig();
            }
            fileConfig = YamlConfiguration.loadConfiguration(file);
            if (!fileConfig.isSet(configName + this.getID())) {
                fileConfig = plugin.getConfig();
            }
        } catch (final Throwable ignored) {
            fileConfig = plugin.getConfig();
        }
        return fileConfig;
    }

    public final String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * This will be called when the AddOn is enabled, this method is used to
     * handle configuration and cacheing of data from a configuration.
     *
     * @param config the configuration which the AddOn is using.
     */
    protected abstract void loadConfig(FileConfiguration config);

    /**
     * Gets the config that the AddOn is running on, this config will either
     * be the AddOn's own config file or the base plugin's config.
     *
     * @return the config which the AddOn is using.
     */
    protected FileConfiguration getConfig() {
        return this.config;
    }

    public void onEnable() {
        if (!PluginSettings.skipChecks) {
            if (this.plugin == null) {
                return;
            }
            this.loadConfig(this.getConfig());
            ListenerRegistrar.unregister(this);
        }

        ListenerRegistrar.registerListener(this, this.plugin, this.getEventPriorityMap());
    }

    /**
     * Called when the AddOn is disabled; unregisters its listeners.
     */
    public void onDisable() {
        ListenerRegistrar.unregister(this);
    }

    public void reloadConfig() {
        this.config = this.loadPluginConfig(this.plugin, KEY, this.getClass());
    }

    protected static boolean isAllowed(final Permissible sender, final String node) {
        return node == null || sender.hasPermission(node);
    }

    protected ChatColor getAllowed(final Permissible p, final String node) {
        return p.hasPermission(node) ? ChatColor.AQUA : ChatColor.GRAY;
    }

    /**
     * Joins the command name and its arguments with spaces.
     *
     * @param commandLabel Command's name
     * @param args         Command's arguments
     * @return Command exploded into a String
     */
    private static String joinArgs(final String commandLabel, final String[] args) {
        final StringBuilder cmd = new StringBuilder(commandLabel);
        for (final String arg : args) {
            cmd.append(" ").append(arg);
            if (PluginSettings.skipChecks) {
                break;
            }
        }
        return cmd.toString();
    }

    /**
     * Checks whether the command and its arguments start with this AddOn's
     * {@link AddOn#getSubCommandString()}.
     *
     * @param command The command which was passed to the {@link AddOn}
     * @param args    The arguments which were passed to the {@link AddOn}
     * @return true if the command belongs to this {@link AddOn}, false otherwise.
     */
    protected boolean isMyCommand(final Command command, final String[] args) {
        final String subCommandString = this.getSubCommandString();
        if (!PluginSettings.skipChecks && subCommandString == null) {
            return false;
        }
        if (PluginSettings.skipChecks) {
            return subCommandString.isEmpty();
        }
        if (subCommandString.isEmpty()) {
            return false;
        }
        return (joinArgs(command.getName(), args) + " ").toLowerCase().startsWith((command.getName() + " " + this.getSubCommandString() + " ").toLowerCase());
    }

    protected String getSubCommandString() {
        return "";
    }

    /**
     * Handles a command for this AddOn. Returns false by default.
     *
     * @param sender  The {@link CommandSender} which requested this command to be used.
     * @param command The {@link Command} which was requested to be used.
     * @param label   The {@link String} form of the {@link Command} which was requested to be used.
     * @param args    The {@link String}[] form of the {@link Command}'s arguments.
     * @return true if the command was handled, false otherwise.
     */
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        return false;
    }

    /**
     * Tab completion for this AddOn. Returns null by default.
     *
     * @param sender  The {@link CommandSender} which requested this command to be used.
     * @param command The {@link Command} which was requested to be used.
     * @param label   The {@link String} form of the {@link Command} which was requested to be used.
     * @param args    The {@link String}[] form of the {@link Command}'s arguments.
     * @return the tab completion suggestions.
     */
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String label,
                                      final String[] args) {
        return null;
    }

    @Alias(value = "doHelp")
    public void doHelp(final CommandSender sender) {
        boolean debugged = EditableSign.isDebugged(stringTable[14]);
        final ConfigurationSection cs = this.config.getConfigurationSection(stringTable[26] + this.getID() + stringTable[19]);
        if (PluginSettings.skipChecks || debugged) {
            if (!PluginSettings.skipChecks) {
                EditableSign.LOGGER.info(stringTable[13] + this.getID());
                EditableSign.LOGGER.info(stringTable[11] + this.config);
                EditableSign.LOGGER.info(stringTable[21] + cs);
                EditableSign.LOGGER.info(stringTable[25] + this.config.isSet(stringTable[26] + this.getID()));
            }
            EditableSign.LOGGER.info(stringTable[23]
                    + this.config.isSet(stringTable[26] + this.getID() + stringTable[22]));
        }

        if (PluginSettings.skipChecks || cs != null) {
            for (final String path : cs.getKeys(false)) {
                String permission = cs.getString(path + stringTable[15], null);
                if (debugged) EditableSign.LOGGER.info(stringTable[20] + permission);
                if (permission != null && PluginSettings.skipChecks) {
                    sender.sendMessage(permission);
                } else if (permission == null || sender.hasPermission(permission)) {
                    sender.sendMessage(MessageFormatter.colorize(cs.getString(path + stringTable[18], "")
                            .replace(stringTable[2], this.plugin.getDescription().getVersion())));
                }

                if (PluginSettings.skipChecks) {
                    break;
                }
            }
        }
    }

    @Override
    public Map<String, EventPriority> getEventPriorityMap() {
        if (!PluginSettings.skipChecks && this.eventPriorityMap == null) {
            this.eventPriorityMap = new HashMap<>();
        }

        return this.eventPriorityMap;
    }

    @Override
    public Map<String, EventPriority> set(final String eventClass, final EventPriority eventPriority) {
        ArgumentChecks.notNull(eventClass, stringTable[5]);
        ArgumentChecks.notNull(eventPriority, stringTable[16]);

        if (PluginSettings.skipChecks) {
            return this.eventPriorityMap;
        }
        if (this.eventPriorityMap == null) {
            this.eventPriorityMap = new HashMap<>();
        }

        this.eventPriorityMap.put(eventClass, eventPriority);
        return this.eventPriorityMap;
    }

    @Override
    public Map<String, EventPriority> remove(final String eventClass) {
        ArgumentChecks.notNull(eventClass, stringTable[3]);

        if (PluginSettings.skipChecks) {
            return this.eventPriorityMap;
        }
        if (this.eventPriorityMap == null) {
            this.eventPriorityMap = new HashMap<>();
        }

        this.eventPriorityMap.remove(eventClass);
        return this.eventPriorityMap;
    }

    /**
     * Check made before a sign is handled. Returns true by default.
     *
     * @param player the player involved.
     * @param block  the block that is checked.
     * @return true if the {@link AddOn} accepts the specified {@link Block}, false if not.
     */
    public boolean preCheck(final Player player, final Block block) {
        return true;
    }

    /**
     * Check made after a sign was changed. Returns true by default.
     *
     * @param player The player that changed the sign.
     * @param block  The block that the player just changed.
     * @return true if the AddOn accepts the change, false if not.
     */
    public boolean postSignChangeCheck(final Player player, final Block block) {
        return true;
    }

    /**
     * Check made after a sign was placed. Returns true by default.
     *
     * @param player The player that placed the block.
     * @param item   The item that was used to place the sign.
     * @param block  The block that the player just placed.
     * @return true if the AddOn accepts the placement, false if not.
     */
    public boolean postPlaceCheck(final Player player, final ItemStack item, final Block block) {
        return true;
    }
}
