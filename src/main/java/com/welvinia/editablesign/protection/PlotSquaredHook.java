/*
 * Adapts a plot plugin's PlotAPI to the ProtectionHook2 contract, so build, destroy and access
 * checks and plot queries resolve against the plot at a location. isAvailable must run first: it
 * checks that the plugin is enabled and passes a version test, then creates the shared plotAPI
 * once and adds this hook to the caller's set. Until then the plot lookups find nothing: canAccess
 * refuses, the list queries return empty lists, and canBuild treats the location as outside any
 * plot world. Build and destroy share one rule. The chunk, owner and member queries each look up
 * the plot at the location and copy what it reports into a fresh list.
 */
package com.welvinia.editablesign.protection;

import com.intellectualcrafters.plot.api.PlotAPI;
import com.intellectualcrafters.plot.object.Plot;
import com.intellectualcrafters.plot.object.RegionWrapper;
import com.welvinia.editablesign.internal.compat.version.VersionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

class PlotSquaredHook extends ProtectionHook2
{
    /**
     * Left null until isAvailable succeeds, then created once by initPlotApi; the helpers and
     * queries below that use it check it for null first.
     */
    private com.intellectualcrafters.plot.api.PlotAPI plotAPI;
    
    @Override
    String getPluginName() {
        return PlotSquaredHook.lookupStrings[4];
    }
    
    @Override
    boolean isAvailable(final Set<ProtectionHook2> hooksFound) {
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(PlotSquaredHook.lookupStrings[3])) {
            final PluginManager pluginManager = Bukkit.getServer().getPluginManager();
            final Plugin plugin = pluginManager.getPlugin(PlotSquaredHook.lookupStrings[2]);
            // Either of the two VersionChecker tests is enough for the plugin to be accepted.
            if (VersionChecker.matchesVersion(plugin, PlotSquaredHook.lookupStrings[1], true) || VersionChecker.matchesVersion(plugin, PlotSquaredHook.lookupStrings[0], false)) {
                // A repeat call returns true without creating the API again or adding the hook a
                // second time.
                if (hooksFound.contains(this)) {
                    return true;
                }
                this.initPlotApi();
                hooksFound.add(this);
                return true;
            }
        }
        return false;
    }
    
    /**
     * A second call keeps the existing PlotAPI instance rather than replacing it.
     */
    private void initPlotApi() {
        if (this.plotAPI == null) {
            this.plotAPI = new PlotAPI();
        }
    }
    
    private boolean isPlotWorld(final Location location) {
        return this.plotAPI != null && this.plotAPI.isPlotWorld(location.getWorld());
    }
    
    private boolean isInPlot(final Player player) {
        return this.plotAPI != null && this.plotAPI.isInPlot(player);
    }
    
    private boolean hasPlot(final Location location) {
        return this.plotAPI != null && this.plotAPI.getPlot(location) != null;
    }
    
    /**
     * Breaking a block is judged by exactly the same rule as placing one; blockId and blockData
     * play no part.
     */
    @Override
    boolean canDestroy(final Player player, final Location location, final int blockId, final byte blockData) {
        return this.canBuild(player, location, blockId, blockData);
    }
    
    /**
     * Example: in a plot world, on a plot that has the player added, the result is true; on a spot
     * in a plot world with no plot, hasPlot is false and the action is refused.
     */
    @Override
    boolean canBuild(final Player player, final Location location, final int blockId, final byte blockData) {
        this.isPlotWorld(location);
        this.isInPlot(player);
        this.canAccess(player, location);
        // Outside plot worlds everything is allowed; inside, only on a plot the player is added to
        return !this.isPlotWorld(location) || (this.hasPlot(location) && this.canAccess(player, location));
    }
    
    /**
     * Grants access only when a plot exists at the location and the player's UUID is added to it;
     * with no API, or with no plot at the location, access is refused.
     */
    @Override
    boolean canAccess(final Player player, final Location location) {
        if (this.plotAPI == null) {
            return false;
        }
        final Plot plot = this.plotAPI.getPlot(location);
        return plot != null && plot.isAdded(player.getUniqueId());
    }
    
    /**
     * Collects every chunk touched by the plot at the location, each only once, in region order;
     * with loadedOnly true, chunks that are not loaded are skipped instead of being fetched.
     */
    @Override
    List<Chunk> getPlotChunks(final Location location, final boolean loadedOnly) {
        final List<Chunk> chunks = new ArrayList<Chunk>();
        if (this.plotAPI == null) {
            return chunks;
        }
        final Plot plot = this.plotAPI.getPlot(location);
        if (plot == null) {
            return chunks;
        }
        final String worldId = location.getWorld().getName();
        final World world = location.getWorld();
        // a plot merged with its neighbours covers one region for each of them
        for (final RegionWrapper region : plot.getRegions()) {
            final int bx = region.minX;
            final int tx = region.maxX;
            final int bz = region.minZ;
            final int tz = region.maxZ;
            // Shifting by 4 divides by 16 and rounds toward negative infinity, so block x = -1
            // maps to chunk -1 and x = 31 maps to chunk 1.
            final int minChunkX = bx >> 4;
            final int maxChunkX = tx >> 4;
            final int minChunkZ = bz >> 4;
            final int maxChunkZ = tz >> 4;
            // Bounds are inclusive: a region from x 0 to 31 and z 0 to 15 spans chunk x 0 and 1 at
            // chunk z 0, two chunks.
            for (int cx = minChunkX; cx <= maxChunkX; ++cx) {
                for (int cz = minChunkZ; cz <= maxChunkZ; ++cz) {
                    if (!loadedOnly || world.isChunkLoaded(cx, cz)) {
                        final Chunk chunk = world.getChunkAt(cx, cz);
                        // Merged regions can share edge chunks, so duplicates are filtered here;
                        // contains scans the list linearly.
                        if (!chunks.contains(chunk)) {
                            chunks.add(chunk);
                        }
                    }
                }
            }
        }
        return chunks;
    }
    
    /**
     * Copies the plot's owner UUIDs into a new list, which is empty when there is no API or no
     * plot.
     */
    @Override
    List<UUID> getPlotOwners(final Location location) {
        final List<UUID> uuids = new ArrayList<UUID>();
        if (this.plotAPI == null) {
            return uuids;
        }
        final Plot plot = this.plotAPI.getPlot(location);
        if (plot == null) {
            return uuids;
        }
        for (final UUID uuid : plot.getOwners()) {
            uuids.add(uuid);
        }
        return uuids;
    }
    
    @Override
    List<UUID> listUuidsByName(final String name) {
        return new ArrayList<UUID>();
    }
    
    /**
     * Same lookup as getPlotOwners, but it copies the plot's members.
     */
    @Override
    List<UUID> getPlotMembers(final Location location) {
        final List<UUID> uuids = new ArrayList<UUID>();
        if (this.plotAPI == null) {
            return uuids;
        }
        final Plot plot = this.plotAPI.getPlot(location);
        if (plot == null) {
            return uuids;
        }
        for (final UUID uuid : plot.getMembers()) {
            uuids.add(uuid);
        }
        return uuids;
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
     * Filled once by the static initializer; getPluginName reads index 4 and isAvailable reads
     * indices 0 to 3.
     */
    private static final String[] lookupStrings;
    
    static {
        // The first chunk is 5 chars long. Each char is XORed with a key chosen by its index
        // modulo 7, and the result is interned. The char after each chunk gives the next chunk's
        // length. When the first packed block runs out, the second block starts with a chunk
        // length of 11.
        final String[] decoded = new String[5];
        int count = 0;
        // Two packed blocks, each a run of length-prefixed XOR-encoded chunks
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 5;
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            ++pos;
            final char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                int key = 0;
                // The key repeats every seven characters, so the same offset in any chunk always
                // uses the same key.
                switch (i % 7) {
                    case 0: {
                        key = 113;
                        break;
                    }
                    case 1: {
                        key = 4;
                        break;
                    }
                    case 2: {
                        key = 98;
                        break;
                    }
                    case 3: {
                        key = 39;
                        break;
                    }
                    case 4: {
                        key = 56;
                        break;
                    }
                    case 5: {
                        key = 45;
                        break;
                    }
                    default: {
                        key = 49;
                        break;
                    }
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            // pos moves past the chunk. If input remains, the char there is the length prefix, and
            // the increment at the top of the loop skips over it.
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            // Stop after the second block; otherwise switch to it and reset pos to -1 so the
            // increment starts reading at index 0.
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = 11;
            pos = -1;
        }
        lookupStrings = decoded;
    }
}
