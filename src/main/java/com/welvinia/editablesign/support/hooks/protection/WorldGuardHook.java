/*
 * Adapts WorldGuard regions and WorldEdit selections to the plugin's protection and region
 * interfaces. Each check first calls initRegionQuery to refresh the plugin, container and query
 * fields, then asks WorldGuard; while no query or container has been set, checks answer true.
 * Region lookups take the world's RegionManager and the regions that apply at a location, and
 * getTopRegion's highest-priority pick drives getRegionId and getChunks. The region-building
 * methods return WorldEdit cuboid or ellipsoid regions, which setData fills with one shared block,
 * while owner and member queries return empty lists.
 */
package com.welvinia.editablesign.support.hooks.protection;

import com.sk89q.worldedit.BlockVector;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.Vector;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.blocks.BaseBlock;
import com.sk89q.worldedit.bukkit.BukkitUtil;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldguard.bukkit.RegionContainer;
import com.sk89q.worldguard.bukkit.RegionQuery;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

class WorldGuardHook extends ProtectionHook2 implements RegionProvider {

  /**
   * These three fields are reassigned on each initRegionQuery call, so every check works against
   * the server's current WorldGuard instance rather than one captured at startup.
   */
  private WorldGuardPlugin plugin;
  private RegionQuery query;
  private RegionContainer container;
  /**
   * Built from block id 0 once in the static initializer and shared by all instances as the fill
   * block for setData.
   */
  private static BaseBlock emptyBlock;

  private static final String[] lookupStrings;

  static {
    // Decodes length-prefixed chunks, each XOR-ed with a 7-value key.
    final String[] strings = new String[3];
    int index = 0;
    final String encoded = "";
    final int encodedLength = "".length();
    int chunkLength = '\n';
    int position = -1;
    while (true) {
      position++;
      final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        final int key;
        switch (k % 7) {
          case 0:
            key = 74;
            break;
          case 1:
            key = 70;
            break;
          case 2:
            key = 65;
            break;
          case 3:
            key = 93;
            break;
          case 4:
            key = 60;
            break;
          case 5:
            key = 121;
            break;
          default:
            key = 117;
            break;
        }
        chars[k] ^= key;
      }
      strings[index++] = new String(chars).intern();
      if ((position += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(position);
    }
    lookupStrings = strings;
    // Created after the lookup strings so it is ready before any setData call.
    emptyBlock = new BaseBlock(0);
  }

  @Override
  String getPluginName() {
    return lookupStrings[0];
  }

  @Override
  boolean isAvailable(final Set<ProtectionHook2> hooks) {
    boolean enabled = false;

    if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[1])) {
      // Hooks in only when the class lookup fails.
      try {
        Class.forName(lookupStrings[2]);
      } catch(final Throwable t) {
        // Fields are set before the hook joins the set, so later calls find a query to use.
        initRegionQuery();
        hooks.add(this);
        enabled = true;
      }
    }
    return enabled;
  }

  /**
   * Returns early when the plugin lookup yields null, leaving container and query as they were.
   */
  private void initRegionQuery() {
    plugin = (WorldGuardPlugin) Bukkit.getServer().getPluginManager().getPlugin(lookupStrings[1]);
    if (plugin == null) {
      return;
    }
    container = plugin.getRegionContainer();
    query = container.createQuery();
  }


  @Override
  boolean canDestroy(final Player player, final Location location, final int blockID, final byte data) {
    initRegionQuery();
    boolean ok = true;
    if (query != null) {
      // Passes the build and block-break flags together for the player at this location; the place
      // flag is left out, unlike canBuild.
      ok = query.testState(location, player, DefaultFlag.BUILD, DefaultFlag.BLOCK_BREAK);
    }
    return ok;
  }

  @Override
  boolean canBuild(final Player player, final Location location, final int blockID, final byte data) {
    initRegionQuery();
    boolean ok = true;
    if (query != null) {
      ok = query.testState(location, player, DefaultFlag.BUILD, DefaultFlag.BLOCK_BREAK, DefaultFlag.BLOCK_PLACE);
    }
    return ok;
  }

  @Override
  boolean canEditSign(final Player player, final Location location) {
    initRegionQuery();
    boolean ok = true;
    if (container != null) {
      final Vector pt = BukkitUtil.toVector(location);
      RegionManager regionManager = plugin.getRegionManager(location.getWorld());
      ok = regionManager == null || (regionManager.getApplicableRegionsIDs(pt).size() == 0);
    }
    return ok;
  }

  @Override
  String findMatchingRegionId(final Location location, final List<String> regionIds) {
    initRegionQuery();
    if (container != null) {
      final Vector pt = BukkitUtil.toVector(location);
      RegionManager regionManager = plugin.getRegionManager(location.getWorld());
      final List<String> set = regionManager == null ? new ArrayList<String>() : regionManager.getApplicableRegionsIDs(pt);
      for (final String region : set) {
        for (final String regionId : regionIds) {
          if (regionId.equals(region)) {
            return region;
          }
        }
      }
    }
    return null;
  }

  @Override
  String getRegionId(final Location location) {
    final ProtectedRegion region = getTopRegion(location);
    return region == null ? null : region.getId();
  }

  @Override
  ProtectedRegion getTopRegion(final Location location) {
    initRegionQuery();
    ProtectedRegion region = null;
    if (container != null) {
      final Vector pt = BukkitUtil.toVector(location);
      RegionManager regionManager = plugin.getRegionManager(location.getWorld());
      final ApplicableRegionSet set = regionManager == null ? null : regionManager.getApplicableRegions(pt);
      int priority = 0;
      if (set != null)
      for (final ProtectedRegion r : set) {
        // The region == null test takes the first region whatever its priority, so negative
        // priorities still yield a result.
        if (region == null || r.getPriority() > priority) {
          region = r;
          priority = r.getPriority();
        }
      }
    }
    return region;
  }

  @Override
  List<Chunk> getChunks(final Location location, final boolean onlyIfLoaded) {
    initRegionQuery();
    final List<Chunk> chunks = new ArrayList<>();

    final ProtectedRegion region = getTopRegion(location);
    if (region == null) {
      chunks.add(location.getChunk());
    } else {
      // every chunk touched by the region's bounding box
      final BlockVector minV = region.getMinimumPoint();
      final BlockVector maxV = region.getMaximumPoint();
      final int sx = minV.getBlockX();
      final int sz = minV.getBlockZ();
      final int ex = maxV.getBlockX();
      final int ez = maxV.getBlockZ();

      // The arithmetic shift floors block coordinates to chunk coordinates for negatives too: x
      // from -5 to 20 gives chunks -1 through 1. The Y extent is ignored.
      final int startX = sx >> 4;
      final int endX = ex >> 4;
      final int startZ = sz >> 4;
      final int endZ = ez >> 4;

      final World world = location.getWorld();
      for (int x = startX; x <= endX; x++) {
        for (int z = startZ; z <= endZ; z++) {
          if (!onlyIfLoaded) {
            chunks.add(world.getChunkAt(x, z));
          } else if (world.isChunkLoaded(x, z)) {
            chunks.add(world.getChunkAt(x, z));
          }
        }
      }
    }
    return chunks;
  }

  /**
   * This and the next four lookups return a new empty list on each call.
   */
  @Override
  List<UUID> getOwners(final Location location) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getNamedPlayers(final String playerName) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMembers(final Location location) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getTrustedPlayers(final Player player) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getUuidsByName(final String name) {
    return new ArrayList<>();
  }


  @Override
  boolean canInteract(final Player player, final Location location) {
    initRegionQuery();
    boolean ok = true;
    if (query != null) {
      // Passes the interact and use flags for the player; true is returned when no query exists.
      ok = query.testState(location, player, DefaultFlag.INTERACT, DefaultFlag.USE);
    }
    return ok;
  }

  @Override
  List<String> getRegionIds(final Location location) {
    initRegionQuery();
    List<String> regions = null;
    if (container != null) {
      final Vector pt = BukkitUtil.toVector(location);
      RegionManager regionManager = plugin.getRegionManager(location.getWorld());
      regions = regionManager == null ? null : regionManager.getApplicableRegionsIDs(pt);
    }
    return regions;
  }

  @Override
  boolean canExplodeAt(final Player player, final Location location) {
    initRegionQuery();
    boolean ok = true;
    if (query != null) {
      ok = query.testState(location, player, DefaultFlag.OTHER_EXPLOSION);
    }
    return ok;
  }

  @Override
  public void setData(final World world, final Object region) {
    // Anything that is not a WorldEdit Region is ignored silently.
    if (region instanceof Region) {
      final Region wgRegion = (Region) region;
      final EditSession es = WorldEdit.getInstance().
          getEditSessionFactory().getEditSession(BukkitUtil.getLocalWorld(world), -1);
      try {
        // Every block in the region is set to emptyBlock; a MaxChangedBlocksException is printed
        // and not rethrown to the caller.
        es.setBlocks(wgRegion, emptyBlock);
      } catch (final MaxChangedBlocksException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public Region getRegion(final Location from, final Location to) {
    final Vector posFrom = BukkitUtil.toVector(from);

    final Vector posTo = BukkitUtil.toVector(to);
    // The region takes its world from the from location only; the to location supplies just its
    // coordinates.
    return new CuboidRegion(new BukkitWorld(from.getWorld()), posFrom, posTo);
  }

  @Override
  public Region getRegionAt(final Location loc, final int radius) {
    // Uses the same radius horizontally, up and down.
    return getRegionsNear(loc, radius, radius, radius);
  }

  @Override
  public Region getRegionsNear(final Location loc,
      final int horizontalRadius, final int upRadius, final int downRadius) {
    final Vector pos = BukkitUtil.toVector(loc);
    // The three radii go into the vector's x, y and z components in the order horizontal, up,
    // down.
    final Vector radius = new Vector(horizontalRadius, upRadius, downRadius);
    return new EllipsoidRegion(new BukkitWorld(loc.getWorld()), pos, radius);
  }
}
