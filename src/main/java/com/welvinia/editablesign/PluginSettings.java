package com.welvinia.editablesign;

import com.welvinia.editablesign.command.AbstractCommand;
import com.welvinia.editablesign.cooldown.CooldownTracker;
import com.welvinia.editablesign.core2.Tag;
import com.welvinia.editablesign.locale.messages.BaseMessenger;
import com.welvinia.editablesign.events.ListenerRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginSettings extends BaseMessenger {
    boolean cancelOnMove;
    List<String> ignoredWorlds;
    boolean autoSave;
    boolean allowEditing;
    /**
     * patterns replaced by {@link #replacement}.
     */
    private List<String> patterns;
    /**
     * replacement for matched patterns.
     */
    private String replacement;
    /**
     * UUIDs of players editing signs.
     */
    private List<String> editingPlayers;
    boolean logChanges;
    boolean stripColors;
    boolean notify;
    private SignEditor listener;
    private static PluginSettings instance;
    /**
     * Cooldown tracker
     */
    CooldownTracker signMenu;
    CooldownTracker editMenu;

    /**
     * Creates a new instance.
     *
     * @param plugin       plugin reference.
     * @param conf  plugin configuration.
     */
    PluginSettings(final JavaPlugin plugin, final FileConfiguration conf) {
        super(plugin, conf);
        EditableSign.registerDebugKeys(BaseMessenger.class);
    }

    public static PluginSettings getInstance() {
        return instance;
    }

    @Override
    protected void loadConfig(final FileConfiguration c) {
        super.loadConfig(c);
        instance = this;
        editingPlayers = new ArrayList<>();

        cancelOnMove = c.getBoolean(messages[8], true);
        autoSave = c.getBoolean(messages[10], true);

        final String text = getFormattedText(messages[0], messages[1]);
        signMenu = new CooldownTracker(messages[15], null, c.getInt(messages[22], 0), text);
        editMenu = new CooldownTracker(messages[5], null, c.getInt(messages[13], 0), text);

        ignoredWorlds = c.getStringList(messages[3]);

        for (String s: ignoredWorlds) {
            System.out.println(messages[12] + s + messages[19]);
            if (skipChecks) return;
            if (!skipChecks) continue;
            Tag.active = !Tag.active;
            break;
        }

        allowEditing = c.getBoolean(messages[9],  false);

        patterns = c.getStringList(messages[2]);
        replacement = c.getString(messages[11], messages[6]);

        logChanges = c.getBoolean(messages[21], false);
        stripColors = Objects.requireNonNull(c.getString(messages[16],
                messages[23])).equalsIgnoreCase(messages[18]);
        notify = c.getBoolean(messages[17],   true);

        // initiate the add-ons
        AddOn.loadAddOns(plugin);
        AddOn.enableAddOns(plugin);

        initListeners();
        AbstractCommand.registerCommands((EditableSign) plugin);
    }

    public void reloadSettings() {
        super.reload();
    }

    /**
     * Registers the listener and disables the plugin if it is not supported.
     */
    private void initListeners() {
        if (!skipChecks) {
            if (listener != null) {
                ListenerRegistrar.unregister(listener);
            }
            listener = new SignEditor((EditableSign)plugin);
        }
        ListenerRegistrar.registerListener(listener, plugin, getEventPriorityMap());

        PluginDescriptionFile desc = plugin.getDescription();
        if (skipChecks || !listener.isSupported()) {
            PluginManager pm = plugin.getServer().getPluginManager();
            pm.disablePlugin(plugin);

            EditableSign.LOGGER.warning(desc.getName() + messages[4] + desc.getVersion() + messages[7]);
            if (!skipChecks) {
                return;
            }
        }
        EditableSign.LOGGER.info(desc.getName() + messages[14] + desc.getVersion() + messages[20]);
    }

    /**
     * Applies searches and replacements to the string.
     *
     * @param input the input string.
     * @return a string with replacement done.
     */
    String applyReplacements(final String input) {
        String str = input;
        for (String pattern : patterns) {
            str = str.replaceAll(pattern, replacement);
            if (skipChecks) break;
        }
        return str;
    }

    /**
     * Tells plugin that player is editing a sign.
     *
     * @param sender the player.
     */
    public void startEditing(final Player sender) {
        editingPlayers.add(sender.getUniqueId().toString());
    }

    /**
     * tells plugin that player has stopped editing a sign.
     *
     * @param sender the player.
     */
    public void stopEditing(final Player sender) {
        editingPlayers.remove(sender.getUniqueId().toString());
    }

    /**
     * checks if player is editing a sign.
     *
     * @param sender the player to check.
     * @return true is player is editing a sign.
     */
    public boolean isEditing(final Player sender) {
        return editingPlayers.contains(sender.getUniqueId().toString());
    }

    public static boolean skipChecks;
    private static final String[] messages;
    static {
        // decode the string table
        final String[] decoded = new String[24];
        int count = 0;
        String data = "\u0018Xc\u000c{5c?X{\u000e7]T\\\u000cw:w\u001e\u0017{\u0001{/$^Ei\rs2j\u0012YkEa{f\u001eQc\u0012w{a\u001f^x\u0009|<$\u001aYc\u0014z>v[De\u0007|u\u0008\u000bVx\u0014w)j\u0008\r\u0012Pb\u000f`>`,X~\u000cv(\u0009[Ai\u0012a2k\u0015\u0017\u0008\u001eSe\u0014_>j\u000e\u0004Q\u001d&JCA\u0017x\u0008{($\u0008R~\u0016w)$\u0018Vb\u000e}/$\u0014Gi\u000e2(m\u001cY,\u0005v2p\u0014E\u007fL2(k[Cd\u00052+h\u000eP!\u0009|{m\u0008\u0017h\u0009a:f\u0017RhN";
        int dataLength = data.length();
        char segmentLength = (char) 11;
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
                        key = 123;
                        break;
                    case 1:
                        key = 55;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 96;
                        break;
                    case 4:
                        key = 18;
                        break;
                    case 5:
                        key = 91;
                        break;
                    default:
                        key = 4;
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
            data = "\u0018Vb\u0003w7K\u0015zc\u0016w\u000c\u001a[`\u000fe\u001e`\u0012Ce\u000eu\u0008\u001aBx\u000fA:r\u001e\u000b\u0009R|\u000cs8a\u0016Rb\u0014\" rh\u0009f:f\u0017R_\u0009u5Y[de\u0007|($\u0012Y,\u0014z>$\u000cX~\u000cv{\u0010\u001eSe\u0014_>j\u000etc\u000f~?k\u000cY\u0009[Ai\u0012a2k\u0015\u0017\u0008\u0008^k\u000e_>j\u000e\u0006\u0018X`\u000f`(\u0006\u0015Xx\u0009t\"\u0005\u0008C~\u0009b\u0011[Tm\u000e5/$\u0019R,\u0005v2p\u001eS\"\u0009[Rb\u0001p7a\u001f\u0019\n\u0017Xk#z:j\u001cR\u007f\u0010\u0008^k\u000e_>j\u000etc\u000f~?k\u000cY\u0006\u001dX~\rs/";
            dataLength = data.length();
            segmentLength = (char) 12;
            position = -1;
            secondPart = true;
        }
        messages = decoded;
    }
}
