// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player places a block; the block already has its new type, and cancelling puts the old one back. */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Block placedBlock;
    private final Player player;
    private final ItemStack itemInHand;

    public BlockPlaceEvent(Block placedBlock, Player player, ItemStack itemInHand) {
        this.placedBlock = placedBlock;
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Block getBlockPlaced() {
        return placedBlock;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
}
