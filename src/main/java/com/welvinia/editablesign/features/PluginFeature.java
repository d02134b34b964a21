package com.welvinia.editablesign.features;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.resource.Resources;
import com.welvinia.editablesign.lib.core.version.VersionChecker;
import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.gradient.MessageFormatter;
import com.welvinia.editablesign.reflect.ReflectionHelper;
import com.welvinia.editablesign.events.ListenerRegistrar;
import com.welvinia.editablesign.events.EventPriorityStore;
import com.welvinia.editablesign.lib.validate.ArgumentChecks;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class PluginFeature implements Listener,
                                               EventPriorityStore {
    private static final String[] strings;
    private static Map<JavaPlugin, Map<String, PluginFeature>> instances;
    private static Map<Class, String> simpleNames;
    // cache the plugin we got passed
    protected Plugin ownerPlugin;
    protected FileConfiguration config;
    protected static final String defaultName;
    protected String fileName;
    protected Map<String, EventPriority> eventPriorities;
    public static int changeCount;

    public static Map<String, PluginFeature> instancesFor(JavaPlugin plugin) {
        Map map;
        if (PluginFeature.instances == null)
            PluginFeature.instances = new HashMap();
        if ((map = PluginFeature.instances.get(plugin)) == null) {
            PluginFeature.instances.put(plugin, map = new HashMap());
        }
        return map;
    }

    public static PluginFeature getInstance(final JavaPlugin plugin, final String name) {
        return instancesFor(plugin).get(name);
    }

    public static void enableAll(final JavaPlugin plugin) {
        for (final PluginFeature feature : instancesFor(plugin).values()) {
            feature.enable();
        }
    }

    public static void disableAll(final JavaPlugin plugin) {
        for (final PluginFeature feature : instancesFor(plugin).values()) {
            feature.disable();
        }
    }

    public static void registerFeatures(final JavaPlugin plugin, final PluginFeature... features) {
        final File featureFolder = new File(plugin.getDataFolder(), PluginFeature.strings[ 1 ]);
        if (!featureFolder.exists()) {
            try {
                featureFolder.mkdir();
            } catch (final Exception ex) { return; }
        }
        final Map map = instancesFor(plugin);
        map.clear();
        for (final PluginFeature feature : features) {
            final Class<? extends PluginFeature> type = feature.getClass();
            cacheSimpleName(type, feature.getKey());
            LogSettings.logger.info(PluginFeature.strings[ 11 ] + feature.getKey());
            map.put(feature.getKey(), feature);
        }
        final List<Class<? extends PluginFeature>> classes = ReflectionHelper.findSubclasses(PluginFeature.class, PluginFeature.class, featureFolder);
        LogSettings.logger.info(PluginFeature.strings[ 13 ] + classes.size() + PluginFeature.strings[ 16 ]);
        for (final Class<? extends PluginFeature> cls : classes) {
            try {
                final String name = cls.getSimpleName();
                LogSettings.logger.info(PluginFeature.strings[ 14 ] + name);
                final PluginFeature feature2 = cls.getConstructor(Plugin.class).newInstance(plugin);
                cacheSimpleName(cls, feature2.getKey());
                map.put(feature2.getKey(), feature2);
            } catch (Throwable t) {
                LogSettings.logger.info(PluginFeature.strings[ 18 ] + cls.getSimpleName() + PluginFeature.strings[ 19 ]);
                t.printStackTrace();
            }
        }
    }

    private static void cacheSimpleName(final Class cls, final String name) {
        if (PluginFeature.simpleNames == null) {
            PluginFeature.simpleNames = new HashMap();
        }
        PluginFeature.simpleNames.put(cls, name);
    }

    public static String getCachedName(final Class cls) {
        if (PluginFeature.simpleNames == null) {
            cacheSimpleName(cls, cls.getSimpleName());
        }
        return PluginFeature.simpleNames.get(cls);
    }

    protected PluginFeature(final Plugin plugin) throws SignEditException {
        this.fileName = PluginFeature.strings[ 8 ];
        this.ownerPlugin = plugin;
        if (!VersionChecker.isSupported(plugin, this.getPermissionNode())) {
            throw new SignEditException(PluginFeature.strings[ 12 ] + this.getPermissionNode() + PluginFeature.strings[ 0 ]);
        }
        this.fileName = PluginFeature.strings[ 6 ];
        this.config = this.loadConfig(this.ownerPlugin, this.fileName, this.getClass());
    }

    protected String getKey() {
        return PluginFeature.strings[ 7 ];
    }

    protected abstract String getDisplayName();

    protected abstract String getPermissionNode();

    private FileConfiguration loadConfig(final Plugin plugin, final String filename, final Class clazz) {
        FileConfiguration cfg = null;
        if (clazz != null) {
            final String outputFileName = this.getKey() + PluginFeature.strings[ 2 ];
            final File parentFolder = new File(plugin.getDataFolder(), PluginFeature.strings[ 15 ]);
            if (!parentFolder.exists()) {
                try {
                    parentFolder.mkdir();
                } catch (final Throwable t) {}
            }
            File outputFile = new File(parentFolder, outputFileName);
            if (outputFile != null && outputFile.exists()) {
                cfg = YamlConfiguration.loadConfiguration(outputFile);
                if (!cfg.isSet(filename + this.getClassSimpleName())) {
                    cfg = plugin.getConfig();
                }
            } else {
                // copy the bundled file out first; without one, the plugin's configuration is used
                try {
                    Resources.extractResource(clazz, parentFolder, outputFileName, outputFileName, false);
                    outputFile = new File(parentFolder, outputFileName);
                    if (outputFile != null && outputFile.exists()) {
                        cfg = YamlConfiguration.loadConfiguration(outputFile);
                        if (!cfg.isSet(filename + this.getClassSimpleName())) {
                            cfg = plugin.getConfig();
                        }
                    }
                } catch (final Throwable t) {}
            }
        }
        if (cfg != null) {
            return cfg;
        }
        return plugin.getConfig();
    }

    public final String getClassSimpleName() {
        return this.getClass().getSimpleName();
    }

    protected abstract void loadSettings(final FileConfiguration config);

    protected FileConfiguration getConfiguration() {
        return this.config;
    }

    public void enable() {
        if (this.ownerPlugin != null) {
            this.loadSettings(this.getConfiguration());
            ListenerRegistrar.unregister(this);
            ListenerRegistrar.registerListener(this, this.ownerPlugin, this.getEventPriorityMap());
        }
    }

    public void disable() {
        ListenerRegistrar.unregister(this);
    }

    public void reloadConfig() {
        this.config = this.loadConfig(this.ownerPlugin, this.fileName, this.getClass());
    }

    protected static boolean checkPermission(final Permissible p, final String permission) {
        return permission == null || p.hasPermission(permission);
    }

    protected ChatColor getPermissionColor(final Permissible p, final String permission) {
        if (p.hasPermission(permission)) {
            return ChatColor.AQUA;
        }
        return ChatColor.GRAY;
    }

    private static String appendArgs(final String base, final String[] args) {
        final StringBuilder sb = new StringBuilder(base);
        for (final String arg : args) {
            sb.append(" ").append(arg);
        }
        return sb.toString();
    }

    protected boolean matchesCommand(final Command base, final String[] args) {
        final String subCmd = this.getSubCommand();
        if (subCmd == null || subCmd.isEmpty()) {
            return false;
        }
        final String joinedArgs = appendArgs(base.getName(), args);
        final String subCommandString = base.getName() + " " + this.getSubCommand();
        return (joinedArgs + " ").toLowerCase().startsWith((subCommandString + " ").toLowerCase());
    }

    protected String getSubCommand() {
        return "";
    }

    public boolean runCommand(final CommandSender sender, final Command base, final String commandString, final String[] args) {
        return false;
    }

    public List<String> tabComplete(final CommandSender sender, final Command base, final String alias, final String[] args) {
        return null;
    }

    public void sendMessages(final CommandSender to) {
        final ConfigurationSection cs = this.config.getConfigurationSection(PluginFeature.strings[ 6 ] + this.getClassSimpleName() + PluginFeature.strings[ 3 ]);
        if (cs != null) {
            for (final String path : cs.getKeys(false)) {
                final String permission = cs.getString(path + PluginFeature.strings[ 4 ], null);
                if (permission == null || checkPermission(to, permission)) {
                    to.sendMessage(MessageFormatter.format(cs.getString(path + PluginFeature.strings[ 17 ])));
                }
            }
        }
    }

    @Override
    public Map<String, EventPriority> getEventPriorityMap() {
        if (this.eventPriorities == null) {
            this.eventPriorities = new HashMap();
        }
        return this.eventPriorities;
    }

    @Override
    public Map<String, EventPriority> set(final String event, final EventPriority priority) {
        ArgumentChecks.notNull(event, PluginFeature.strings[ 5 ]);
        ArgumentChecks.notNull(priority, PluginFeature.strings[ 10 ]);
        if (this.eventPriorities == null) {
            this.eventPriorities = new HashMap();
        }
        this.eventPriorities.put(event, priority);
        if (Tag.toggled) {
            ++PluginFeature.changeCount;
        }
        return this.eventPriorities;
    }

    @Override
    public Map<String, EventPriority> remove(final String event) {
        ArgumentChecks.notNull(event, PluginFeature.strings[ 9 ]);
        if (this.eventPriorities == null) {
            this.eventPriorities = new HashMap();
        }
        this.eventPriorities.remove(event);
        return this.eventPriorities;
    }

    static {
        // decodes the string table
        final String[] decoded = new String[20];
        int count = 0;
        String data = "T^HkB1j\u0011C\u0008\u0012T[?Y&x\u0007\u0004ZHW'\u0005ZY_'\\\u000bZA_9A=n\u0007XU%\u0019 Y_kI\"x\u001aE\u001a(M:s\u001bE\u001a)Its\u0001]Ve\u0009\u0012T[?Y&x\u0007\u001f\u0007\u0012T[?Y&x\u0009\u0012T[?Y&x\u0007\u001f";
        int dataLength = data.length();
        char partLength = '\t';
        int index = -1;
        outer:
        while (true) {
            String part = data.substring(++index, index + partLength);
            int stage = -1;
            while (true) {
                final char[] chars = part.toCharArray();
                final int length = chars.length;
                int k = 0;
                do {
                    int key;
                    switch (k % 7) {
                        case 0:
                            key = 116;
                            break;
                        case 1:
                            key = 49;
                            break;
                        case 2:
                            key = 58;
                            break;
                        case 3:
                            key = 75;
                            break;
                        case 4:
                            key = 44;
                            break;
                        case 5:
                            key = 84;
                            break;
                        default:
                            key = 29;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ key);
                    k++;
                } while (k < length);
                final String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((index += partLength) < dataLength) {
                            partLength = data.charAt(index);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((index += partLength) < dataLength) {
                            partLength = data.charAt(index);
                            continue outer;
                        }
                        data = " Y_kI\"x\u001aE\u001a?Cto\u0011\\U=It~\u0015_\u001d?\u000c6xT_O'@\" Y_kI\"x\u001aE\u001a;^=r\u0006XN2\u000c7|\u001a_U?\u000c6xT_O'@z\u0013&T]\"_ x\u0006T^kJ1|\u0000DH.\u000c\u0016 YS8\u000c2x\u0015EO9Ito\u0011@O\"^1nT\u00062^O%Ht\u00108^[/E:zTW_*X!o\u0011\u0011\u0008\u0012T[?Y&x\u0007\u0012TW_*X!o\u0011\u0011Y'M'n\\TIb\u0004Z\\I,\u00177^O'Hts\u001bE\u001a'C5yTW_*X!o\u0011\u0011\u0016N\u0011I.Iti\u001cT\u001a.^&r\u0006\u0011X.@;jZ";
                        dataLength = data.length();
                        partLength = '!';
                        index = -1;
                        break;
                }
                part = data.substring(++index, index + partLength);
                stage = 0;
            }
        }
        strings = decoded;
        defaultName = strings[ 6 ];
    }
}
