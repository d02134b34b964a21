/*
 * AddOnTest loads this from its own jar, and TooNewAddOn extends it. It needs plug-in version 1.0,
 * which the built 1.0.0 meets, and it answers every pre-check with true.
 */
package com.welvinia.editablesign;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** An add-on with no configuration file of its own that refuses signs placed below y 0, and every sign change. */
public class RefusingAddOn extends EditableSignAddon {

    public RefusingAddOn(Plugin plugin) throws InvalidPluginException {
        super(plugin);
    }

    @Override
    protected String getVersion() {
        return "1.0.0";
    }

    @Override
    protected String requiredPluginVersion() {
        return "1.0";
    }

    @Override
    protected void loadConfig(FileConfiguration config) {
    }

    @Override
    public boolean preCheck(Player player, Block block) {
        return true;
    }

    @Override
    public boolean postSignChangeCheck(Player player, Block block) {
        // getName gives RefusingAddOn here, as AddOnTest's output shows.
        player.sendMessage(getName() + " refuses the change.");
        return false;
    }

    @Override
    public boolean postPlaceCheck(Player player, ItemStack item, Block block) {
        // y 0 itself passes; y -1 is refused.
        return block.getY() >= 0;
    }
}
