package com.welvinia.editablesign.command;

import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.PluginSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Reloads the configuration through {@link PluginSettings#reloadSettings()} and reports back to the sender.
 */
class ResetCommand extends BaseCommand {
    private static final String[] messages;

    // Decodes the packed, length-prefixed and XOR-encoded string table.
    static {
        String[] strings = new String[6];
        int count = 0;
        String[] sources = {"X38@^h\u0012O2=[^nBO%=HQ~KF95K\u0012O2=[^nBO%=HQ~KF95K\u001f~>1\u000f\\c@L?3ZMmZC9:\u000fHm]\n$1CPmJO2z", "o2=[^nBO\u0005=HQ\u0006X38@^h"};
        int[] firstLengths = {6, 12};
        for (int part = 0; part < sources.length; part++) {
            String source = sources[part];
            int chunkLength = firstLengths[part];
            int index = 0;
            while (true) {
                char[] chars = source.substring(index, index + chunkLength).toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 7) {
                        case 0:
                            mask = 42;
                            break;
                        case 1:
                            mask = 86;
                            break;
                        case 2:
                            mask = 84;
                            break;
                        case 3:
                            mask = 47;
                            break;
                        case 4:
                            mask = 63;
                            break;
                        case 5:
                            mask = 12;
                            break;
                        default:
                            mask = 46;
                            break;
                    }
                    chars[pos] ^= mask;
                    pos++;
                } while (pos < chars.length);
                strings[count++] = new String(chars).intern();
                index += chunkLength;
                if (index >= source.length()) {
                    break;
                }
                chunkLength = source.charAt(index);
                index++;
            }
        }
        messages = strings;
    }
    
    /**
     * Instantiate the Reset Command
     *
     * @param editableSign The plugin instance to obtain various settings
     * @param parent The parent command
     */
    public ResetCommand(final EditableSign editableSign, final AbstractCommand parent) {
        super(editableSign, parent);
    }

    @Override
    protected String getCommandName() {
        return messages[4].toLowerCase();
    }

    @Override
    protected String getSubcommand() {
        return messages[5];
    }

    /**
     * Processes {@link Command}s from the {@link CommandSender}.
     *
     * @param sender Source of the command
     * @param cmd Command which was executed
     * @param label Alias of the command which was used
     * @param args Passed command arguments
     * @return true if a valid command, otherwise false
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command cmd, final String label, final String[] args) {
        if (matchesCommand(cmd, args)) {
            return reload(sender, args);
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender, final Command cmd, final String label, final String[] args
    ) {
        boolean validSender = (sender instanceof Player
                && hasPerm(sender, messages[1].toLowerCase()))
                || sender instanceof ConsoleCommandSender;
        if (!validSender) {
            return null;
        }
        List<String> list = new ArrayList<>();

        if (args.length == 1) {
            list = super.onTabComplete(sender, cmd, label, args);
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Reset the plugin
     *
     * @param sender The player who sent the command
     * @param args Passed command arguments
     *
     * @return true if command was successfully executed, otherwise false.
     */
    private boolean reload(final CommandSender sender, final String[] args) {
        if (!(sender instanceof Player && hasPerm(sender, messages[2].toLowerCase())
                || sender instanceof ConsoleCommandSender)) {
            return false;
        }

        PluginSettings.getInstance().reloadSettings();

        PluginSettings.getInstance().sendWithDefaults(
                sender, messages[0],
                ChatColor.AQUA + messages[3]
        );
        return true;
    }
}
