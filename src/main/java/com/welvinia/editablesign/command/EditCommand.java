package com.welvinia.editablesign.command;

import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.reflect2.AnnotationRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

class EditCommand extends BaseCommand {

    public EditCommand(EditableSign sign, AbstractCommand parent) {
        super(sign, parent);
    }

    @Override
    protected String getCommandName() {
        return messages[4].toLowerCase();
    }

    @Override
    protected String getSubcommand() {
        return messages[0];
    }

    @Override
    public boolean onCommand(
            final CommandSender pSender,
            final Command pCommand,
            final String pLabel,
            final String[] pArgs) {
        if (!matchesCommand(pCommand, pArgs)) {
            return false;
        }
        return execute(pSender, pArgs);
    }

    @Override
    public List<String> onTabComplete(
            CommandSender pSender,
            Command pCommand,
            String pAlias,
            String[] pArgs) {
        if (!checkAccess(pSender, false, false)) {
            return null;
        }

        List<String> pList = new ArrayList<>();
        if (pArgs.length == 1) {
            pList = super.onTabComplete(pSender, pCommand, pAlias, pArgs);
        }
        else if (pArgs.length > 1) {
            boolean pAdd = matchesCommand(pCommand, pArgs);
            if (pAdd) {
                switch (pArgs.length) {
                case 2:
                    StringUtil.copyPartialMatches(
                            pArgs[1],
                            Arrays.asList(new String[] { messages[9], messages[5], messages[3] }),
                            pList
                    );
                    break;
                case 3:
                    StringUtil.copyPartialMatches(
                            pArgs[2],
                            AnnotationRegistry.getInheritedNames(EditableSign.class),
                            pList
                    );
                    break;
                default:
                    break;
                }
            }
        }

        Collections.sort(pList);
        return pList;
    }

    private String[] getExtraArgs(String... pArgs) {
        return pArgs.length > 2 ? Arrays.stream(pArgs, 2, pArgs.length).toArray(String[]::new) : new String[] { "" };
    }

    private String joinArgs(String... pArgs) {
        StringBuffer pBuff = new StringBuffer();
        Arrays.asList(pArgs).stream().forEach(pStr -> pBuff.append(pStr + " "));
        return pBuff.toString();
    }

    private boolean execute(final CommandSender pSender, final String[] pArgs) {
        if (!checkAccess(pSender, false, true)) {
            return false;
        }

        if (pArgs.length <= 1) {
            return false;
        }

        if (!pArgs[0].equalsIgnoreCase(messages[10])) {
            return false;
        }

        boolean pCallEnable = pArgs[1].equalsIgnoreCase(messages[1]);
        boolean pCallList = pArgs[1].equalsIgnoreCase(messages[2]);
        String[] pArgsToSend = getExtraArgs(pArgs);

        if (pCallList) {
            StringBuffer pBuff = new StringBuffer(messages[7]);
            AnnotationRegistry.getInheritedNames(EditableSign.class).stream().forEach(pName -> pBuff.append(pName + " "));
            pSender.sendMessage(pBuff.toString());
        }
        else if (pCallEnable) {
            AnnotationRegistry.register(EditableSign.class, pArgsToSend);
        }
        else {
            AnnotationRegistry.unregister(EditableSign.class);
        }

        EditableSign.LOGGER.info(messages[6] + pCallEnable + messages[8] + joinArgs(pArgsToSend));
        return true;
    }

    // Decodes the obfuscated string table.
    static {
        String[] ss = new String[11];
        int i = 0;
        String s = "l \u0009\u000eo";
        int length = "l \u0009\u000eo".length();
        char c = '\u0005';
        int pos = -1;
        boolean secondPart = false;
        for (;;) {
            pos++;
            char[] chars = s.substring(pos, pos + c).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 123;
                    break;
                case 4:
                    key = 8;
                    break;
                case 5:
                    key = 65;
                    break;
                default:
                    key = 115;
                    break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);
            ss[i++] = new String(chars).intern();
            if ((pos += c) < length) {
                c = s.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            s = "g+\u0004d,\u0018\u000f\u0004d,\u0018\u000f\u000cM!\u0002\u000fi#\u001fm\u0016\u0002\u001cf\u0003g#\r\nL \u0009\u000eoa\u001cf\u007fK\u000cL \u0009\u000eoa\u0018m<\u0018A(\u0008$e\u0000\u001eq2I(\u0002g+\u0005l \u0009\u000eo";
            length = "g+\u0004d,\u0018\u000f\u0004d,\u0018\u000f\u000cM!\u0002\u000fi#\u001fm\u0016\u0002\u001cf\u0003g#\r\nL \u0009\u000eoa\u001cf\u007fK\u000cL \u0009\u000eoa\u0018m<\u0018A(\u0008$e\u0000\u001eq2I(\u0002g+\u0005l \u0009\u000eo".length();
            c = '\u0002';
            pos = -1;
            secondPart = true;
        }
        messages = ss;
    }

    private static final String[] messages;
}
