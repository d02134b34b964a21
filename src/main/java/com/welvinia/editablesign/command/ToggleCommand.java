package com.welvinia.editablesign.command;

import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.PluginSettings;
import com.welvinia.editablesign.reflect2.Alias;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * This command will toggle the <b>editing</b> state of the plugin for the sender. If the sender is not in the
 * {@link PluginSettings#isEditing(Player) editing} state, the player is added to the
 * {@link PluginSettings#startEditing(Player) editing} state. If the player already is in the
 * {@link PluginSettings#isEditing(Player) editing} state the player will be
 * {@link PluginSettings#stopEditing(Player) removed}.
 */
class ToggleCommand extends BaseCommand {
    private static final String[] messages;

    // Decodes the packed, length-prefixed and XOR-encoded string table.
    static {
        String[] strings = new String[10];
        int count = 0;
        String[] sources = {"*cA?\u000c\ncA?H(\u0002*TA,G1ifm/@>N\"hL.\u0009#\u001dohFq\u00098\u0007(o\\fJ&\u0007,l\u0008*\u00099\u0007(i\u0008?Fj\u000b+n\\k@>@\u0006;hO,E/", "+hF.\u0012*cA?H(\u0002*tA,G>\u0001(`D.\u0004+hF.\u0006;hO,E/\u0004*cA?\u0013i0m/@>N\"hL.\u0009#\u001dohN-\u0007"};
        int[] firstLengths = {4, 4};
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
                            mask = 79;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 40;
                            break;
                        case 3:
                            mask = 75;
                            break;
                        case 4:
                            mask = 41;
                            break;
                        case 5:
                            mask = 74;
                            break;
                        default:
                            mask = 110;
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
     * Construct the Toggle Command instance.
     *
     * @param editableSign The plugin instance to obtain various settings
     * @param parent The parent command
     */
    public ToggleCommand(final EditableSign editableSign, final AbstractCommand parent) {
        super(editableSign, parent);
        parent.setDefaultSubCommand(this);
        EditableSign.registerDebugKeys(ToggleCommand.class);
    }

    @Override
    protected String getCommandName() {
        return messages[1].toLowerCase();
    }

    @Override
    protected String getSubcommand() {
        return messages[3];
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
        if (args == null || args.length == 0 || matchesCommand(cmd, args)) {
            return toggleEditing(sender, args);
        }
        return false;
    }

    /**
     * Toggle Editing support for the sender.
     *
     * @param sender The player who sent the command
     * @param args Passed command arguments
     *
     * @return true if command was successfully executed, otherwise false.
     */
    @Alias("toggle")
    private boolean toggleEditing(final CommandSender sender, final String[] args) {
        EditableSign.isDebugged(messages[7]);
        // Validate the required objects being sent in.
        if (!(sender instanceof Player)) {return false;}
        if (!hasPerm(sender, messages[5])) {return false;}
        Player player = (Player) sender;

        if (PluginSettings.getInstance().isEditing(player)) {
            PluginSettings.getInstance().stopEditing(player);

            String msg = PluginSettings.getInstance().getFormattedText(
                    messages[6], messages[9]
            );
            PluginSettings.getInstance().sendWithDefaults(
                    sender, messages[4], msg
            );
        } else {
            PluginSettings.getInstance().startEditing(player);
            String msg = PluginSettings.getInstance().getFormattedText(
                    messages[0], messages[2]
            );
            
            PluginSettings.getInstance().sendWithDefaults(
                    sender, messages[8], msg
            );
        }
        return true;
    }
}
