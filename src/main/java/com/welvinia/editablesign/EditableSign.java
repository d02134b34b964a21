package com.welvinia.editablesign;

import com.welvinia.editablesign.reflect2.AnnotationRegistry;
import com.welvinia.editablesign.logging.LogSupport;

import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class EditableSign extends JavaPlugin {
    private static EditableSign instance;
    /**
     * the settings for this plugin.
     */
    PluginSettings settings;
    /**
     * plugin as a dependency.
     */
    Plugin dependency;

    @Override
    public void onDisable() {
        AddOn.disableAddOns(instance);
        final PluginDescriptionFile desc = getDescription();
        LOGGER.info(desc.getName() + strings[2] + desc.getVersion() + strings[3]);
    }

    @Override
    public void onEnable() {
        instance = this;

        saveDefaultConfig();
        settings = new PluginSettings(this, getConfig());
        dependency = findDependency();
    }

    /**
     * @return plugin instance.
     */
    public static EditableSign getInstance() {
        return instance;
    }

    /**
     * checks if player is editing a sign.
     *
     * @param player the player to check.
     * @return true is player is editing a sign.
     */
    public boolean isEditing(final Player player) {
        return SignEditor.isEditing(player);
    }

    /**
     * tells plugin that player has stopped editing a sign.
     *
     * @param player the player.
     */
    public void stopEditing(final Player player) {
        SignEditor.stopEditing(player);
    }

    /**
     * @return Dependency plugin.
     */
    private Plugin findDependency() {
        return Bukkit.getServer().getPluginManager()
                .getPlugin(strings[1]);
    }

    static boolean debug;

    /**
     * @return true if debug mode is on.
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * Provides logging support for the plugin.
     */
    public static final Logger LOGGER;

    /**
     * @return the core logger for the plugin.
     */
    public static Logger getPluginLogger() {
        return LOGGER;
    }

    /**
     * Checks whether a debug key is registered.
     *
     * @param name the debug key.
     */
    public static boolean isDebugged(final String name) {
        return AnnotationRegistry.hasName(EditableSign.class, name);
    }

    /**
     * Adds the debug keys of a class.
     *
     * @param clazz the class to add debug keys from.
     */
    public static void registerDebugKeys(final Class clazz) {
        AnnotationRegistry.inheritAnnotatedNames(EditableSign.class, clazz);
    }

    /**
     * Adds debug keys from a set.
     *
     * @param set Add all members to the debug list.
     */
    public static void registerDebugKeys(final Set<String> set) {
        AnnotationRegistry.mergeNames(EditableSign.class, set);
    }

    public static boolean edit(final Block block, final Player player) {
        return SignEditor.edit(block, player);
    }

    private static final String[] strings;
    static {
        // decode the string table
        final String[] decoded = new String[4];
        int count = 0;
        String data = "\u0018\u0010~m#J\u00158'~~,\n\n\u001beu&o\u000c<\u0006s";
        int dataLength = data.length();
        char segmentLength = (char) 12;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 93;
                        break;
                    case 1:
                        key = 116;
                        break;
                    case 2:
                        key = 23;
                        break;
                    case 3:
                        key = 25;
                        break;
                    case 4:
                        key = 66;
                        break;
                    case 5:
                        key = 40;
                        break;
                    default:
                        key = 121;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += segmentLength;
            if (position < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            data = "}\u0002rk1A\u00163T\n}\u0010~j#J\u00158\u00109";
            dataLength = data.length();
            segmentLength = (char) 9;
            position = -1;
            secondPart = true;
        }
        strings = decoded;
        debug = false;
        LOGGER = LogSupport.getLogger(strings[0]);
        AnnotationRegistry.inheritAnnotatedNames(EditableSign.class,
                EditableSign.class);
    }
}
