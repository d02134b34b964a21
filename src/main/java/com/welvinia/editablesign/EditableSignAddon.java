package com.welvinia.editablesign;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Base for addons that add their own checks to sign editing. A subclass must implement all three
 * checks below, each returning true when its check passes.
 */
public abstract class EditableSignAddon extends AddOn {
    
    /**
     * Protected, so only subclasses can construct it. The plugin is handed straight to the
     * superclass constructor.
     */
    protected EditableSignAddon(Plugin plugin) throws InvalidPluginException {
        super(plugin);
    }

    /**
     * Perform custom pre-checks
     *
     * @param player the player
     * @param block the block
     * @return true if the check passes
     */
    public abstract boolean preCheck(Player player, Block block);

    /**
     * Perform custom post-checks after sign change event
     *
     * @param player the player
     * @param block the sign block
     * @return true if the check passes
     */
    public abstract boolean postSignChangeCheck(Player player, Block block);

    /**
     * Perform custom post-checks after place event
     *
     * @param player the player
     * @param item the item
     * @param block the block
     * @return true if the check passes
     */
    public abstract boolean postPlaceCheck(Player player, ItemStack item, Block block);
}
