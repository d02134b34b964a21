/*
 * Answers ProtectionHook2 checks through Towny. Build and destroy use PlayerCacheUtil's cached
 * permission for the block's current material, and access is granted only on land that has no town
 * block. isAvailable only checks that the plugin named by lookupStrings[0] is enabled, and it adds
 * this hook to the caller's set once; the hook keeps no state of its own. Plot queries are
 * minimal: the plot is taken to be the one chunk that holds the location, and the owner, member
 * and trusted lists are always empty.
 */
package com.welvinia.editablesign.protection;

import com.palmergames.bukkit.towny.TownyUniverse;
import com.palmergames.bukkit.towny.object.TownyPermission;
import com.palmergames.bukkit.towny.object.WorldCoord;
import com.palmergames.bukkit.towny.utils.PlayerCacheUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class TownyHook extends ProtectionHook2
{
    @Override
    String getPluginName() {
        return TownyHook.lookupStrings[1];
    }
    
    @Override
    boolean isAvailable(final Set<ProtectionHook2> hooksFound) {
        // Returns true whenever the plugin is enabled, on repeat calls too; the contains check
        // only keeps the hook from being added twice.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(TownyHook.lookupStrings[0])) {
            if (!hooksFound.contains(this)) {
                hooksFound.add(this);
            }
            return true;
        }
        return false;
    }
    
    @Override
    boolean canDestroy(final Player player, final Location location, final int blockId, final byte blockData) {
        // The material comes from the block now at the location, not from blockId or blockData,
        // which are not used.
        return PlayerCacheUtil.getCachePermission(player, location, location.getBlock().getType(), TownyPermission.ActionType.DESTROY);
    }
    
    @Override
    boolean canBuild(final Player player, final Location location, final int blockId, final byte blockData) {
        // The same cached lookup as canDestroy, asked for the BUILD action instead.
        return PlayerCacheUtil.getCachePermission(player, location, location.getBlock().getType(), TownyPermission.ActionType.BUILD);
    }
    
    /**
     * Returns true only on land with no town block: anywhere inside a town block is refused, and
     * the player argument is not consulted.
     */
    @Override
    boolean canAccess(final Player player, final Location location) {
        boolean unclaimed = true;
        final WorldCoord worldCoord = WorldCoord.parseWorldCoord(location);
        try {
            // Throwable is caught, so errors as well as exceptions leave the default value of true
            // in place.
            unclaimed = TownyUniverse.getInstance().getTownBlock(worldCoord) == null;
        }
        catch (Throwable ignored) {
            // a failed lookup counts as unclaimed land
        }
        return unclaimed;
    }
    
    /**
     * The chunk that holds the location is the whole result, and the load flag is not used.
     */
    @Override
    List<Chunk> getPlotChunks(final Location location, final boolean load) {
        final List<Chunk> c = new ArrayList<Chunk>();
        c.add(location.getChunk());
        return c;
    }
    
    @Override
    List<UUID> getPlotOwners(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> listUuidsByName(final String name) {
        return null;
    }
    
    @Override
    List<UUID> getPlotMembers(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getTrustedUuids(final Player player) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> findUuidsByName(final String name) {
        return null;
    }
    
    /**
     * Two entries, filled by the static block: index 0 for the enabled check and index 1 for
     * getPluginName.
     */
    private static final String[] lookupStrings;
    
    static {
        // Decodes one run of length-prefixed chunks, the first of length 5. Each char is XORed
        // with a key picked by its index modulo 7, and the result is interned. The char that
        // follows each chunk is read as the next chunk's length.
        final String[] decoded = new String[2];
        int count = 0;
        // A run of length-prefixed XOR-encoded chunks
        final String packed = "";
        final int packedLength = packed.length();
        int chunkLength = 5;
        int pos = -1;
        while (true) {
            ++pos;
            final char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int key = 0;
                switch (i % 7) {
                    case 0: {
                        key = 62;
                        break;
                    }
                    case 1: {
                        key = 93;
                        break;
                    }
                    case 2: {
                        key = 9;
                        break;
                    }
                    case 3: {
                        key = 32;
                        break;
                    }
                    case 4: {
                        key = 69;
                        break;
                    }
                    case 5: {
                        key = 114;
                        break;
                    }
                    default: {
                        key = 61;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            // Once pos reaches the end of the packed input the loop stops; there is no second
            // block here, and the array holds two entries.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        lookupStrings = decoded;
    }
}
