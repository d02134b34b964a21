package com.welvinia.editablesign.command;

import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.PluginSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Command whose entries come from {@link PluginSettings#getPluginCommands()}.
 */
class ListCommand extends AbstractCommand {
    private static final String[] messages;

    // Decodes the packed, length-prefixed and XOR-encoded string table.
    static {
        String[] strings = new String[2];
        int count = 0;
        String source = "B_RT~\n\u0009bhRGq\u0002bH";
        int chunkLength = 12;
        int index = 0;
        while (true) {
            char[] chars = source.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 59;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 101;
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
        messages = strings;
    }
    
    /**
     * Instantiate the List Command
     *
     * @param editableSign The plugin instance to obtain various settings
     */
    public ListCommand(final EditableSign editableSign) {
        super(editableSign);
    }

    /**
     * Return the command's name.
     *
     * @return The Command's name
     */
    @Override
    protected String getName() {
        return messages[0].toLowerCase();
    }

    /**
     * Return the entries from the plugin settings, or a single default entry when there are none.
     *
     * @return The entries
     */
    @Override
    protected List<String> getAliases() {
        List<String> list = PluginSettings.getInstance().getPluginCommands();
        String[] s = null;
        if (list == null || list.isEmpty()) {
            s = new String[] {messages[1]};
        } else {
            return list;
        }
        return Arrays.asList(s);
    }
}
