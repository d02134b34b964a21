package com.welvinia.editablesign.command;

import com.welvinia.editablesign.EditableSign;
import com.welvinia.editablesign.PluginSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.util.StringUtil;

abstract class BaseCommand implements TabExecutor {
    
    protected EditableSign sign;
    
    protected AbstractCommand parent;
    
    private static final String[] labels;
    
    protected BaseCommand(EditableSign pPlugin, AbstractCommand pParent) {
        sign = pPlugin;
        parent = pParent;
    }
    
    protected abstract String getCommandName();
    
    protected abstract String getSubcommand();
    
    protected List<String> getCompletions() {
        return new ArrayList<String>();
    }
    
    /**
     * Checks if args contains a flag.
     * 
     * @param args A String[] of arguments passed by the command call.
     * @return True if the args array contains at least one flag, false
     * otherwise.
     */
    protected boolean hasFlag(final String[] args) {
        boolean hasFlag = false;
        
        try {
            for (var arg : args) {
                hasFlag = arg.equals(labels[1]);
                if (hasFlag || arg.equals(labels[0])) {
                    hasFlag = true;
                    break;
                }
            }
        } catch (Exception e) {
            // a failed check counts as no flag found
        }
        
        return hasFlag;
    }
    
    /**
     * Returns true if the command issued is the same as the command provided to
     * the class.
     * 
     * @param pCommand A Command object to check validity.
     * @param pArgs String[] of command arguments, provided.
     * @return True if the provided arguments contain the raw command pattern.
     */
    protected boolean matchesCommand(final Command pCommand, final String[] pArgs) {
        String pTemp = buildCommandLine(pCommand.getName(), pArgs);
        String pCommandLine = pCommand.getName() + " " + getSubcommand();
        return pTemp.toLowerCase().startsWith(pCommandLine.toLowerCase());
    }
    
    public List<String> onTabComplete(
            final CommandSender pSender,
            final Command pCommand,
            final String pAlias,
            final String[] pArgs) {
        if (pArgs.length > 1) {
            return null;
        }
        final List<String> pCompletions = new ArrayList<>();
        StringUtil.copyPartialMatches(pArgs[0], Arrays.asList(new String[]{getSubcommand()}), pCompletions);
        return pCompletions;
    }
    
    protected String getPermissionNode() {
        return sign.getName().toLowerCase() + "" + getSubcommand().toLowerCase();
    }
    
    protected boolean checkPermission(final CommandSender pSender, final boolean pRequirePlayer) {
        return checkAccess(pSender, pRequirePlayer, false);
    }
    
    /*
     * A player needs the command's permission node. Otherwise, unless a player
     * is required, the console and remote console are allowed. On denial a
     * message is sent when pNotify is set.
     */
    protected boolean checkAccess(final CommandSender pSender, final boolean pRequirePlayer, final boolean pNotify) {
        boolean pHasAccess;
        
        final String pPerm = getPermissionNode();
        if ((pSender instanceof Player) && (pPerm != null) && pSender.hasPermission(pPerm)) {
            pHasAccess = true;
        }
        else if (pRequirePlayer) {
            pHasAccess = false;
        }
        else if (pSender instanceof ConsoleCommandSender) {
            pHasAccess = true;
        }
        else if (pSender instanceof RemoteConsoleCommandSender) {
            pHasAccess = true;
        }
        else {
            pHasAccess = false;
        }
        
        if (!pHasAccess && pNotify) {
            final PluginSettings pPluginsSettings = PluginSettings.getInstance();
            String pMsg = pPluginsSettings.getFormattedText(labels[2], labels[4]);
            PluginSettings.getInstance().sendWithDefaults(pSender, labels[3], pMsg);
        }
        return pHasAccess;
    }
    
    static boolean hasPerm(final Permissible entity, final String node) {
        return entity.hasPermission(node);
    }
    
    static String buildCommandLine(final String pCmd, final String[] pArgs) {
        final StringBuilder pBuilder = new StringBuilder(pCmd);
        for (String pArg : pArgs) {
            pBuilder.append(" ").append(pArg);
        }
        return pBuilder.toString();
    }

    // Decodes the obfuscated string table.
    static {
        final String[] labels2 = new String[5];

        int labelIdx = 0;
        String rawLabel = "A\u0019|[R*[\u0002AR";
        int labelLen = "A\u0019|[R*[\u0002AR".length();

        char leftOffset = '\u0007';
        int caseIndex = -1;
        boolean secondPart = false;

        for (;;) {
            caseIndex += 1;
            char[] chars = rawLabel.substring(caseIndex, caseIndex + leftOffset).toCharArray();
            int k2 = 0;
            do {
                int digitSel;
                switch (k2 % 7) {
                case 0:
                    digitSel = 108;
                    break;
                case 1:
                    digitSel = 52;
                    break;
                case 2:
                    digitSel = 26;
                    break;
                case 3:
                    digitSel = 52;
                    break;
                case 4:
                    digitSel = 32;
                    break;
                case 5:
                    digitSel = 73;
                    break;
                default:
                    digitSel = 62;
                    break;
                }
                chars[k2] = (char) (chars[k2] ^ digitSel);
                k2++;
            } while (k2 < chars.length);

            labels2[labelIdx++] = (new String(chars)).intern();
            caseIndex += leftOffset;
            if (caseIndex < labelLen) {
                leftOffset = rawLabel.charAt(caseIndex);
                continue;
            }
            if (secondPart) {
                break;
            }
            rawLabel = "\u0002[JQR$W\u001fGs[N\u000c\u0002[JQR$W\u001fGs[N'JWC[UiZ\u0003Z=@\u0000!_\u001aQ:DE;S\u0005Gi]O'\u001e\u0018[:POiJ\u0004Un\u001a";
            labelLen = "\u0002[JQR$W\u001fGs[N\u000c\u0002[JQR$W\u001fGs[N'JWC[UiZ\u0003Z=@\u0000!_\u001aQ:DE;S\u0005Gi]O'\u001e\u0018[:POiJ\u0004Un\u001a".length();
            leftOffset = '\f';
            caseIndex = -1;
            secondPart = true;
        }
        labels = labels2;
    }
}
