package com.welvinia.editablesign.example;

import com.welvinia.editablesign.EditableSignAddon;
import com.welvinia.editablesign.InvalidPluginException;
import com.welvinia.editablesign.gradient.MessageFormatter;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.StringUtil;

/**
 * An example add-on: the sub-command /editablesign example, a help line, and a pre-check that keeps
 * signs whose first line holds a blocked word (Example.yml) from being edited.
 */
public class ExampleAddon extends EditableSignAddon {
    private List<String> blockedWords = new ArrayList<>();

    public ExampleAddon(Plugin plugin) throws InvalidPluginException {
        super(plugin);
    }

    @Override
    protected String getID() {
        return "Example";
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected String requiredPluginVersion() {
        return "1.0.0";
    }

    @Override
    protected String getSubCommandString() {
        return "example";
    }

    @Override
    protected void loadConfig(FileConfiguration config) {
        blockedWords = config.getStringList(path("blockedWords"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!isMyCommand(command, args)) {
            return false;
        }
        sender.sendMessage(MessageFormatter.format(getConfig().getString(path("message"))));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return args.length == 1 ? StringUtil.copyPartialMatches(args[0], List.of(getSubCommandString()), new ArrayList<>())
                : null;
    }

    @Override
    public boolean preCheck(Player player, Block block) {
        String firstLine = ((Sign) block.getState()).getLine(0).toLowerCase();
        for (String word : blockedWords) {
            if (firstLine.contains(word.toLowerCase())) {
                player.sendMessage(MessageFormatter.format(getConfig().getString(path("refused"))));
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean postSignChangeCheck(Player player, Block block) {
        return true;
    }

    @Override
    public boolean postPlaceCheck(Player player, ItemStack item, Block block) {
        return true;
    }

    private String path(String key) {
        return KEY + getID() + "." + key;
    }
}
