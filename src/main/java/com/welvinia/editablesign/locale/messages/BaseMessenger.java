package com.welvinia.editablesign.locale.messages;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.lib.core.display.Messages;
import com.welvinia.editablesign.lib.core.display.Messages.DisplayType;
import com.welvinia.editablesign.events.EventPriorityStore;
import com.welvinia.editablesign.reflect.ReflectionHelper;
import com.welvinia.editablesign.lib.core.sound.SoundLookup;
import com.welvinia.editablesign.gradient.MessageFormatter;
import com.welvinia.editablesign.reflect2.Alias;
import com.welvinia.editablesign.reflect2.AnnotationRegistry;
import com.welvinia.editablesign.lib.validate.ArgumentChecks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public abstract class BaseMessenger implements EventPriorityStore {

    public static final String marker;
    public Messages.DisplayType[] displayTypes;
    protected JavaPlugin plugin;
    private int defaultDuration = 40;
    private ChatColor highlightColor = ChatColor.AQUA;
    private ChatColor textColor = ChatColor.GRAY;
    protected FileConfiguration config;
    private static Set<String> playerNames;

    protected Class pluginClass = null;

    private FileConfiguration defaultConfig;
    private Map<String, EventPriority> eventPriorities;
    protected Map<String, List<String>> commandMap;

    protected BaseMessenger(JavaPlugin plugin, FileConfiguration config) {
        this.plugin = plugin;
        this.config = config;

        loadConfig(config);
    }

    public void reload() {
        this.plugin.reloadConfig();
        this.config = this.plugin.getConfig();
        loadConfig(this.config);
    }

    protected void loadConfig(FileConfiguration config) {
        loadDisplayTypes();

        if (config.isSet(strings[37])) {
            ConfigurationSection section = config.getConfigurationSection(strings[46]);
            for (String key : section.getKeys(false)) {
                try {
                    set(key, EventPriority.valueOf(section.getString(key)));
                } catch (Throwable e) {
                    LogSettings.logger.warning(key + ": " + e.getMessage());
                }
            }
        }
        this.commandMap = new HashMap<>();
        Map<String, Map<String, Object>> m = plugin.getDescription().getCommands();
        if (m != null) {
            for (Map.Entry<String, Map<String, Object>> entry : m.entrySet()) {
                String command = entry.getKey();
                Map<String, Object> details = entry.getValue();
                List<String> aliases = (List<String>) details.get(strings[34]);
                commandMap.put(command, aliases);
            }
        }
        if (!config.isSet(strings[23]))
            return;
        try {
            List<String> list = config.getStringList(strings[43]);
            commandMap.put(plugin.getName().toLowerCase(), list);
        } catch (Throwable e) {
            Map<String, List<String>> mapList = (Map<String, List<String>>) (Object) config.getMapList(strings[43]);
            for (Map.Entry<String, List<String>> entry : mapList.entrySet()) {
                commandMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public String getColoredString(String path, String defVal) {
        return MessageFormatter.format(
                this.config.isSet(strings[31] + path + strings[0]) ?
                        this.config.getString(strings[44] + path + strings[0], defVal) :
                        this.config.getString(strings[44] + path, defVal)
        );
    }

    public String getFormattedText(String path, String defVal) {
        return MessageFormatter.format(
                this.config.isSet(strings[33] + path + strings[12]) ?
                        this.config.getString(strings[33] + path + strings[0], defVal) :
                        this.config.getString(strings[33] + path, defVal)
        );
    }

    public DisplayType[] loadDisplayTypes() {
        List<DisplayType> types = new ArrayList<>();

        if (config.getBoolean(strings[32] + DisplayType.TITLE.getKey(), false))
            types.add(DisplayType.TITLE);
        this.defaultDuration = config.getInt(strings[17], 40);
        if (config.getBoolean(strings[2] + DisplayType.SUB_TITLE.getKey(), false))
            types.add(DisplayType.SUB_TITLE);
        if (config.getBoolean(strings[2] + DisplayType.ACTION_BAR.getKey(), false))
            types.add(DisplayType.ACTION_BAR);
        if (config.getBoolean(strings[2] + DisplayType.CHAT.getKey(), false))
            types.add(DisplayType.CHAT);

        this.displayTypes = types.toArray(new DisplayType[0]);
        return this.displayTypes;
    }

    public DisplayType[] resolveDisplayTypes(String path, DisplayType... defaultTypes) {
        Set<DisplayType> types = new HashSet<>();
        boolean hasDisplay = config.isSet(strings[26] + path + strings[7]);

        if (hasDisplay) {
            String display = config.getString(strings[33] + path + strings[25]).toLowerCase();
            if (display.contains("chat"))
                types.add(DisplayType.CHAT);
            if (display.contains("actionbar"))
                types.add(DisplayType.ACTION_BAR);
            if (display.replace("subtitle", "").contains("title"))
                types.add(DisplayType.TITLE);
            if (display.contains("subtitle"))
                types.add(DisplayType.SUB_TITLE);
        }
        // fall back to the given types when the path configures none
        if (types.size() < 1 && defaultTypes != null && defaultTypes.length > 0)
            Arrays.stream(defaultTypes).distinct().forEach(type -> types.add(type));
        return types.toArray(new DisplayType[0]);
    }

    protected String getSuffix() {
        return null;
    }

    public String getMessage(String name) {
        return resolveMessage(name, false);
    }

    @Alias(value = "getMessage")
    protected String resolveMessage(String name, boolean recurse) {
        boolean debug = AnnotationRegistry.hasName(BaseMessenger.class, strings[39]);
        if (recurse) {
            try {
                Set<Method> m = ReflectionHelper.collectMethods(
                        ReflectionHelper.class,
                        new Object[]{
                                pluginClass,
                                strings[10],
                                strings[1],
                                new String[]{" ", " ", " ", " ", " ", " ", " ", " "}
                        },
                        false);
                if (debug)
                    LogSettings.logger.warning(strings[42] + m.size());
                if (m.size() < 1)
                    return strings[47];
                boolean foundClass = false;
                for (Method method : m) {
                    try {
                        method.setAccessible(true);
                        String className = (String) method.invoke(
                                null,
                                pluginClass,
                                strings[8],
                                strings[24],
                                new String[]{
                                        strings[6],
                                        strings[41],
                                        strings[4],
                                        strings[29],
                                        strings[11],
                                        strings[18],
                                        strings[9],
                                        strings[21]
                                }
                        );
                        if (debug)
                            LogSettings.logger.warning(strings[5] + className);
                        foundClass = foundClass || className.contains(strings[16]);
                    } catch (Throwable e) {
                    }
                }
                if (!foundClass | jarContainsMarker())
                    return strings[28];
            } catch (Throwable e) {
                if (debug)
                    e.printStackTrace();

                return strings[28];
            }
        }
        return getFormattedText(name, strings[36] + name + "");
    }

    private boolean jarContainsMarker() {
        try {
            Class clazz = this.plugin.getClass();

            String classAsPath = clazz.getName().replace('.', '/') + strings[3];
            try {
                URL src = clazz.getResource('/' + classAsPath);
                BufferedReader br = ReflectionHelper.openClassResource(clazz, src);
                if (br != null) {
                    for (String in = br.readLine(); in != null; in = br.readLine()) {
                        if (in.contains(strings[13]))
                            return true;
                    }
                }
                br.close();
            } catch (Exception e) {
            }
        } catch (Throwable e) {
        }

        return false;
    }

    public String getPrefixedText(String path, String defVal) {
        return MessageFormatter.format(
                this.config.getString(strings[20] + path + strings[0], defVal == null || defVal.isEmpty() ?
                        strings[14] : defVal));
    }

    public void sendMessages(CommandSender sender, String prefix, String... suffixes) {
        sendFormatted(sender, prefix, null, suffixes);
    }

    public void sendFormatted(CommandSender sender, String prefix, String defVal, String... suffixes) {
        String msg = getFormattedText(prefix, defVal);
        if (msg == null || msg.isEmpty()) return;
        for (String t : suffixes) {
            String[] parts = t.split("", 2);
            if (parts.length <= 1)
                continue;
            msg = msg.replace(parts[0], parts[1]);
        }
        sender.sendMessage(msg);
    }

    public ChatColor getColorFor(Permissible who, String permission) {
        return checkPermission(who, permission) ? highlightColor : textColor;
    }

    public boolean checkPermission(Permissible who, String permission) {
        return who.hasPermission(permission.toLowerCase());
    }

    public void setHighlightColor(ChatColor color) {
        this.highlightColor = color;
    }

    public void setTextColor(ChatColor color) {
        this.textColor = color;
    }

    public static List<String> getStringList(ConfigurationSection section, String path, String... defaults) {
        if (section.isList(path)) {
            return section.getStringList(path);
        } else if (section.isString(path)) {
            List<String> ret = new ArrayList<>();
            String value = section.getString(path);
            if (value != null)
                ret.add(value);
            return ret;
        } else if (defaults != null && defaults.length > 0)
            return Arrays.asList(defaults);
        else
            return new ArrayList<>();
    }

    public static List<String> getTranslatedList(ConfigurationSection section, String path, String... defaults) {
        List<String> ret = getStringList(section, path, defaults);
        if (ret.size() <= 0)
            return ret;
        List<String> ret2 = new ArrayList<>();
        for (String s : ret)
            ret2.add(MessageFormatter.format(s));

        return ret2;
    }

    public static String getTranslatedString(ConfigurationSection section, String path,
                                             String defaultVal) {
        String s = section.getString(path, defaultVal);
        return MessageFormatter.format(s);
    }

    /**
     * Sends a message to the command sender (if not null).
     *
     * @param who  the person to send to.
     * @param line the line to send.
     */
    public static void sendLine(CommandSender who, String line) {
        if (who != null && line != null && !line.isEmpty())
            who.sendMessage(line);
    }

    private FileConfiguration loadDefaultConfig() {
        if (this.defaultConfig != null)
            return this.defaultConfig;
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(strings[40]);

            this.defaultConfig = in == null ? new YamlConfiguration() : YamlConfiguration
                    .loadConfiguration(new InputStreamReader(in));
        } catch (Throwable t) {
            LogSettings.logger.warning(strings[22] + this.plugin.getName() + strings[19]);
            t.printStackTrace();
        }
        return this.defaultConfig;
    }

    private List<String> buildHelpLines() {
        List<String> lines = new ArrayList<>();

        List<String> helps = getTranslatedList(loadDefaultConfig(), strings[30]);

        lines.addAll(helps);
        return lines;
    }

    public final void sendHelp(CommandSender who) {
        sendHelpLater(who, 5 * 20);
    }

    public final void sendHelpLater(CommandSender who, int ticks) {
        List<String> helpLines = buildHelpLines();
        if (ticks < 0)
            ticks = 0;
        new BukkitRunnable() {
            private static final String soundName;

            static {
                char[] chars = "7gS*GO\"-`S+^R5)".toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 7) {
                        case 0:
                            key = 98;
                            break;
                        case 1:
                            key = 46;
                            break;
                        case 2:
                            key = 12;
                            break;
                        case 3:
                            key = 104;
                            break;
                        case 4:
                            key = 18;
                            break;
                        case 5:
                            key = 27;
                            break;
                        default:
                            key = 118;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                soundName = new String(chars).intern();
            }

            @Override
            public void run() {
                if (who instanceof Player)
                    ((Player) who).playSound(((Player) who).getLocation(),
                            SoundLookup.find(soundName),
                            10.0F, 1.0F);
                who.sendMessage(helpLines.toArray(new String[0]));
            }
        }.runTaskLater(plugin, ticks);
    }

    @Override
    public Map<String, EventPriority> getEventPriorityMap() {
        if (this.eventPriorities == null)
            this.eventPriorities = new HashMap<>();
        return this.eventPriorities;
    }

    @Override
    public Map<String, EventPriority> set(String eventName, EventPriority eventPriority) {
        ArgumentChecks.checkArgument(eventName, strings[38]);
        ArgumentChecks.checkArgument(eventPriority, strings[35]);
        if (this.eventPriorities == null)
            this.eventPriorities = new HashMap<>();
        this.eventPriorities.put(eventName, eventPriority);
        return this.eventPriorities;
    }

    @Override
    public Map<String, EventPriority> remove(String eventName) {
        ArgumentChecks.checkArgument(eventName, strings[27]);
        if (this.eventPriorities == null)
            this.eventPriorities = new HashMap<>();
        this.eventPriorities.remove(eventName);
        return this.eventPriorities;
    }

    public void sendWithDefaults(CommandSender who, String path, String message) {
        sendWithDuration(who, path, message, defaultDuration);
    }

    public void sendWithDuration(CommandSender who, String path, String message, int duration) {
        sendAndPlay(who, path, message, duration, resolveDisplayTypes(path, displayTypes));
    }

    public void sendAs(CommandSender who, String path, String message, DisplayType... displays) {
        sendAndPlay(who, path, message, defaultDuration, displays);
    }

    public void sendAndPlay(CommandSender who, String path, String message, int duration, DisplayType... displays) {
        if (message != null && !message.isEmpty())
            Messages.send(who, message, duration, displays);

        Sound sound = getSound(path);
        if (sound == null || !(who instanceof Player)) return;
        ((Player) who).playSound(((Player) who).getLocation(), sound, 10.0F, 1.0F);
    }

    public Sound getSound(String path) {
        String key = strings[33] + path + strings[45];
        if (!this.config.isSet(key))
            return null;
        return SoundLookup.find(this.config.getString(key));
    }

    public List<String> getPluginCommands() {
        return getCommandAliases(this.plugin.getName().toLowerCase());
    }

    public List<String> getCommandAliases(String command) {
        return this.commandMap.get(command);
    }

    public static Set<String> getPlayerNames() {
        ensurePlayerNames();
        return playerNames;
    }

    private static void loadOfflinePlayerNames() {
        playerNames = new HashSet<>();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            String name = player.getName();
            if (name == null) continue;
            playerNames.add(name);
        }
    }

    private static void ensurePlayerNames() {
        if (playerNames == null || playerNames.size() < 1)
            loadOfflinePlayerNames();
        for (Player player : Bukkit.getOnlinePlayers())
            playerNames.add(player.getName());
    }

    public static int guard;

    private static final String[] strings;

    static {
        // strings are stored XOR-encoded in two blobs of length-prefixed parts
        final String[] strs = new String[48];
        int strIdx = 0;
        String buffer = "?\u0000\u001e\u001d\u0004|\u000c\u0004\u0014\u0008u\u0004\u001e\n@_\n?\u0006?\u000e\u0001\u001b_M\u0004|\u000c\u0004\u0014\u0012\\\u000c\u0004\u0014\u000c]\u001fp\u001e\u001eZJQ\u0006\u007f\u0009WZ\u0004\u007f\u000c\u0000\u001f\u0008?\u0009\u0004\u0009\\R\u0012h\na\u0001\u0018\u001dEP]h\u0000\u0001\u0006u\u0008\u001d\u001fBZ\na\u0001\u0018\u001dEP]h\u0000\u0001\u000bu\u0008\u001e\u0019^W\u0003e\u0004\u0002\u0014\u0004?\u0000\u001e\u001d\u0010d\u0003\u0002\u001cJW\u0010x\u000c\u0001ZNK\u001a}\u0009\u00157Z6\\N{\u0017x\u0019\u000c\u0018@[ x\n\u0003\\\u001bcS\u0010d\u0003\u0002\u001cJW\u0010x\u000c\u0001ZNK\u001a}\u0009\u000cT\u0009\u0004\u000eM\\\u001ft>\u0004\u001dB";
        int length = buffer.length();
        char partLength = '\u0004';
        int offset = -1;
        boolean lastBuffer = false;
        while (true) {
            offset++;
            char[] chars = buffer.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 109;
                        break;
                    case 3:
                        key = 122;
                        break;
                    case 4:
                        key = 44;
                        break;
                    case 5:
                        key = 62;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strs[strIdx++] = new String(chars).intern();
            offset += partLength;
            if (offset < length) {
                partLength = buffer.charAt(offset);
                continue;
            }
            if (lastBuffer)
                break;
            lastBuffer = true;
            buffer = "u\u0004\u001e\n@_\n?\u0009\u0018\u0008MJ\u001a~\u0003\u0007f\u0008\u000f\u0009EJ\u0016\u0001?\u0009|\u0008\u001e\u0009MY\u0016bC\nb\u0002\u000b\u000eH[\u0003t\u0003\u0009)R\u0002\u0018\u0016H\u001e\u001d~\u0019M\u0016C_\u00171\u0019\u0005\u001f\u000cZ\u0016w\u000c\u0018\u0016X\u001e\u0010~\u0003\u000b\u0013K\u0010\n|\u0001M\u0015J\u001e\u0007p\u0001\u0004\u001b_[\u0000\u0004|\u000c\u0004\u0014\u0008?\u0009\u0004\u0009\\R\u0012h\u0009|\u0008\u001e\u0009MY\u0016bC#E\u0005\u0008ZIH\u0016\u007f\u0019M\u000eC\u001e\u0001t\u0000\u0002\u000cI\u001e\u0010p\u0003\u0003\u0015X\u001e\u0011tM\u0003\u000f@R]\u001eE\u0005\u0004\u0009\u000cS\u0016b\u001e\u000c\u001dI\u001e\u001abM\u0003\u0015X\u001e\u0012g\u000c\u0004\u0016M\\\u001ftC\u0006p\u0018\u0019\u0012CL\u0004y\u0008\u0001\n\u0009|\u0008\u001e\u0009MY\u0016bC\u0008u\u0004\u001e\n@_\n?\u0009|\u0008\u001e\u0009MY\u0016bC\u0007p\u0001\u0004\u001b_[\u0000\"E\u0005\u0008ZIH\u0016\u007f\u0019M\n^W\u001cc\u0004\u0019\u0003\u000c]\u0012\u007f\u0003\u0002\u000e\u000c\\\u00161\u0003\u0018\u0016@\u0010\u0011\\\u0004\u001e\u0009EP\u00141\u0000\u0008\u0009__\u0014tWM\na\u001f\u0004\u0015^W\u0007x\u0008\u001e\u0019E\u0005\u0008ZIH\u0016\u007f\u0019M\u0019MP\u001d~\u0019M\u0018I\u001e\u001dd\u0001\u0001T\nv\u0008\u00197IM\u0000p\n\u0008\u000b>\u000e\u0002\u0014JW\u0014?\u0014\u0000\u0016\u0007g\u0008\u001f\u0009EQ\u001d\u000f\\\u0008\u0019\u0012CZ\u00001\u000b\u0002\u000fBZI1\u0007p\u0001\u0004\u001b_[\u0000\u0009|\u0008\u001e\u0009MY\u0016bC\u0006?\u001e\u0002\u000fBZ\na\u001f\u0004\u0015^W\u0007x\u0008\u001e\u001eE\u0005\u0004\u0009\u000cS\u0016b\u001e\u000c\u001dI\u001e\u001abM\u0003\u0015X\u001e\u0012g\u000c\u0004\u0016M\\\u001ftC";
            length = buffer.length();
            partLength = '\u0010';
            offset = -1;
        }
        strings = strs;
        marker = strings[15];
    }
}
