package com.welvinia.editablesign.command;

import com.welvinia.editablesign.AddOn;
import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.gradient.MessageFormatter;

import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

class HelpCommand extends BaseCommand {

    private static final String[] labels;

    static {
        String[] decoded = new String[11];
        int count = 0;
        count = unpack("D\u0007$u\u0004\u0002\u000f;b\u000bD\u001a2`J\u001dQ\u0019\u00038|\u0009O\u001c2`T\u001dM\u0004O@JGwf^\u0004GJE2vN\u0000C\u0008\u00062aN\u0013LJ\u001e8u@\u0018GFJ#zB\u001a\u0002\u0018\u00030zSYA\u0006\u00034y\u0007\u0015\u0002\u0019\u00030|\u0007\u0000MJ\u000f3{STK\u001e\u0004\u0002\u000f;b", 4, decoded, count);
        unpack("/\u000e>fF\u0016N\u000f9>uI\u000c/\u000e>fF\u0016N\u000f9>uI\u0001D\u0004\u0002\u000f;b\u0002J\u001c", 12, decoded, count);
        labels = decoded;
    }

    // Each packed string holds segments prefixed by their length; the first segment's length is passed in
    private static int unpack(String packed, int firstLength, String[] target, int count) {
        int length = packed.length();
        int segmentLength = firstLength;
        int index = -1;
        while (true) {
            index++;
            target[count++] = decode(packed.substring(index, index + segmentLength));
            index += segmentLength;
            if (index >= length) {
                return count;
            }
            segmentLength = packed.charAt(index);
        }
    }

    // Reverses the XOR obfuscation of a string literal
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 18;
                    break;
                case 4:
                    mask = 39;
                    break;
                case 5:
                    mask = 116;
                    break;
                default:
                    mask = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public HelpCommand(EditableSign sign, AbstractCommand parent) {
        super(sign, parent);
    }

    @Override
    protected String getCommandName() {
        return labels[6].toLowerCase();
    }

    @Override
    protected String getSubcommand() {
        return labels[1];
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (!matchesCommand(command, args)) {
            return false;
        }
        return sendHelp(sender);
    }

    private boolean sendHelp(CommandSender sender) {
        FileConfiguration config = sign.getConfig();
        config.addDefault(labels[9], null);
        ConfigurationSection helpSection =
            sign.getConfig().getConfigurationSection(labels[5]);

        if (helpSection != null) {
            for (String key : helpSection.getKeys(false)) {
                String permission;
                if ((permission = helpSection.getString(key + labels[2],
                        null)) != null) {
                    if (!hasPerm(sender, permission)) {
                        continue;
                    }
                }
                String message = MessageFormatter.format(Bukkit.getConsoleSender(), "",
                    helpSection.getString(key + labels[0]));
                message = message.replace(labels[3],
                    sign.getDescription().getVersion());
                sender.sendMessage(message);
            }
        } else {
            sender.sendMessage(labels[7]
                + ChatColor.YELLOW + ""
                + ChatColor.GREEN + labels[10] + sign.getDescription()
                .getVersion() + ""
                + ChatColor.YELLOW + labels[4] + ChatColor.RESET
                + labels[8]);
        }

        Iterator<AddOn> iterator = AddOn.getAddOns().values()
            .iterator();
        while (iterator.hasNext()) {
            iterator.next().doHelp(sender);
        }

        return true;
    }
}
