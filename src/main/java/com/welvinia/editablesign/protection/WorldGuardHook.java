/*
 * Answers build, interact, explosion and claim questions from WorldGuard region data, and builds
 * WorldEdit regions that setData can clear to air. Registration checks that the plugin under
 * names[1] is enabled and that the class under names[0] loads, then creates a shared region query
 * and container. Each region-based method first calls ensureInitialized, so these fields are
 * filled on first use. While they stay null, the permission checks allow the action and the
 * lookups report no region. Lookups convert the Bukkit location into a WorldEdit world and block
 * vector, then ask that world's region manager.
 */
package com.welvinia.editablesign.protection;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.MaxChangedBlocksException;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.bukkit.BukkitWorld;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.regions.EllipsoidRegion;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockTypes;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

class WorldGuardHook extends ProtectionHook2 implements RegionProvider {
	private WorldGuardPlugin worldGuardPlugin;
	private WorldGuard worldGuard;
	/**
	 * Marks initialization: ensureInitialized returns early once this is set, and the permission
	 * checks treat null as no protection and return true.
	 */
	private RegionQuery regionQuery;
	private RegionContainer regionContainer;
	/**
	 * Filled once by the static block: index 0 goes to Class.forName, index 1 is checked as an
	 * enabled plugin name, and index 2 is used to fetch the WorldGuardPlugin instance.
	 */
	private static final String[] names;

	// Decodes the class and plugin names; each packed entry after the first is prefixed by its length
	static {
		final String[] decoded = new String[3];
		int count = 0;
		final String packed = "";
		final int packedLength = packed.length();
		int entryLength = '%';
		int offset = -1;
		while (true) {
			final char[] chars = packed.substring(++offset, offset + entryLength).toCharArray();
			int index = 0;
			do {
				final int mask;
				switch (index % 7) {
					case 0:
						mask = 54;
						break;
					case 1:
						mask = 98;
						break;
					case 2:
						mask = 32;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 61;
						break;
					case 5:
						mask = 122;
						break;
					default:
						mask = 18;
						break;
				}
				chars[index] ^= mask;
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += entryLength) < packedLength) {
				entryLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		names = decoded;
	}

	@Override
	String getPluginName() {
		return names[1];
	}

	@Override
	boolean registerIfEnabled(final Set<ProtectionHook2> hooks) {
		boolean hooked = false;
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(names[1]))
			try {
				// Any Throwable here, such as a failed class load or linkage error, is swallowed,
				// so the hook is not added to the set and the method returns false.
				Class.forName(names[0]);
				ensureInitialized();
				hooks.add(this);
				hooked = true;
			} catch (final Throwable ignored) {}
		return hooked;
	}

	private void ensureInitialized() {
		// Only regionQuery is tested, so if WorldGuard.getInstance() returned null on an earlier
		// call, every later call tries the setup again.
		if (regionQuery != null) return;
		worldGuardPlugin = (WorldGuardPlugin) Bukkit.getServer().getPluginManager()
		                                            .getPlugin(names[2]);
		worldGuard = WorldGuard.getInstance();
		// Leaving regionContainer and regionQuery null here makes the checks below fall back to
		// allowing the action and finding no regions.
		if (worldGuard == null) return;
		regionContainer = worldGuard.getPlatform().getRegionContainer();
		regionQuery = regionContainer.createQuery();
	}

	@Override
	boolean canBuild(final Player ply, final Location loc, final int x, final byte y) {
		ensureInitialized();
		if (regionQuery == null) return true;
		final LocalPlayer localPlayer = worldGuardPlugin.wrapPlayer(ply);
		final com.sk89q.worldedit.util.Location location = BukkitAdapter.adapt(loc);
		// Only the location is used; the x and y arguments play no part in the result.
		return regionQuery.testBuild(location, localPlayer, Flags.BUILD, Flags.BLOCK_BREAK);
	}

	@Override
	boolean canModifyBlock(final Player ply, final Location loc, final int x, final byte y) {
		ensureInitialized();
		if (regionQuery == null) return true;
		final LocalPlayer localPlayer = worldGuardPlugin.wrapPlayer(ply);
		final com.sk89q.worldedit.util.Location location = BukkitAdapter.adapt(loc);
		// BLOCK_PLACE is tested here on top of the two flags used by canBuild.
		return regionQuery.testBuild(location, localPlayer, Flags.BUILD, Flags.BLOCK_BREAK,
		                             Flags.BLOCK_PLACE);
	}

	@Override
	boolean isUnclaimed(final Player ply, final Location loc) {
		ensureInitialized();
		boolean noRegions = true;
		if (regionContainer != null) {
			final World world = BukkitAdapter.adapt(loc.getWorld());
			final RegionManager regionManager = regionContainer.get(world);
			final BlockVector3 blockVector = BukkitAdapter.asBlockVector(loc);
			// A location counts as unclaimed when there is no container, no region manager for its
			// world, or no applicable region ID at the block.
			noRegions = regionManager == null || regionManager.getApplicableRegionsIDs(blockVector).size() == 0;
		}
		return noRegions;
	}

	@Override
	String findMatchingRegion(final Location loc, final List<String> regions) {
		ensureInitialized();
		if (regionContainer != null) {
			final World world = BukkitAdapter.adapt(loc.getWorld());
			final RegionManager regionManager = regionContainer.get(world);
			final BlockVector3 blockVector = BukkitAdapter.asBlockVector(loc);
			// The ID returned is the first applicable region, in the manager's order, that also
			// appears in the given list; if none does, the method returns null.
			if (regionManager != null)
			for (final String region : regionManager.getApplicableRegionsIDs(blockVector))
				for (final String id : regions)
					if (id.equals(region)) return region;
		}
		return null;
	}

	@Override
	String getRegionId(final Location loc) {
		final ProtectedRegion region = getRegionAt(loc);
		return region == null ? null : region.getId();
	}

	@Override
	ProtectedRegion getRegionAt(final Location loc) {
		ensureInitialized();
		ProtectedRegion current = null;
		if (regionContainer != null) {
			final World world = BukkitAdapter.adapt(loc.getWorld());
			final RegionManager regionManager = regionContainer.get(world);
			final BlockVector3 blockVector = BukkitAdapter.asBlockVector(loc);
			int max = 0;
			if (regionManager != null)
			for (final ProtectedRegion region : regionManager.getApplicableRegions(blockVector)) {
				final int newmax = region.getPriority();
				// The first region is always taken because current is null, even if its priority
				// is negative. After that, only a strictly higher priority replaces it. For
				// example, priorities 3, 7, 7 keep the first region with priority 7.
				if (current == null || newmax > max) {
					max = newmax;
					current = region;
				}
			}
		}
		return current;
	}

	@Override
	List<Chunk> getChunks(final Location loc, final boolean onlyLoaded) {
		ensureInitialized();
		final List<Chunk> chunkList = new ArrayList<>();
		final ProtectedRegion region = getRegionAt(loc);
		// Without a region at the location, the list holds only the location's own chunk.
		if (region != null) {
			final BlockVector3 minPoint = region.getMinimumPoint();
			final BlockVector3 maxPoint = region.getMaximumPoint();
			final int minX = minPoint.getX();
			final int minZ = minPoint.getZ();
			final int maxX = maxPoint.getX();
			final int maxZ = maxPoint.getZ();
			// The arithmetic shift floor-divides by 16, so negative coordinates map correctly: a
			// minimum X of -20 gives chunk -2, and a maximum X of 35 gives chunk 2. That makes
			// five chunk columns.
			final int chunkMinX = minX >> 4;
			final int chunkMaxX = maxX >> 4;
			final int chunkMinZ = minZ >> 4;
			final int chunkMaxZ = maxZ >> 4;
			final org.bukkit.World world = loc.getWorld();
			for (int x = chunkMinX; x <= chunkMaxX; x++)
				for (int z = chunkMinZ; z <= chunkMaxZ; z++) {
					boolean add = true;
					// With onlyLoaded set, chunks that are not currently loaded are skipped and
					// are not passed to getChunkAt.
					if (onlyLoaded) add = world.isChunkLoaded(x, z);
					if (add) chunkList.add(world.getChunkAt(x, z));
				}
		} else chunkList.add(loc.getChunk());
		return chunkList;
	}

	@Override
	List<UUID> getOwnerIds(final Location loc) {
		// Each of these owner and member lookups returns a new, empty, modifiable list without
		// querying WorldGuard.
		return new ArrayList<>();
	}

	@Override
	List<UUID> getOwnerIdsByName(final String name) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMemberIds(final Location loc) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getRegionIdsOf(final Player p) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMemberIdsByName(final String name) {
		return new ArrayList<>();
	}

	@Override
	boolean canInteract(final Player ply, final Location loc) {
		ensureInitialized();
		if (regionQuery == null) return true;
		final LocalPlayer localPlayer = worldGuardPlugin.wrapPlayer(ply);
		final com.sk89q.worldedit.util.Location location = BukkitAdapter.adapt(loc);
		// Unlike the build checks, this uses testState with the USE and INTERACT flags.
		return regionQuery.testState(location, localPlayer, Flags.USE, Flags.INTERACT);
	}

	@Override
	List<String> getRegionIds(final Location loc) {
		ensureInitialized();
		List<String> regionNames = null;
		if (regionContainer != null) {
			final World world = BukkitAdapter.adapt(loc.getWorld());
			final RegionManager regionManager = regionContainer.get(world);
			final BlockVector3 blockVector = BukkitAdapter.asBlockVector(loc);
			// The result is null, not an empty list, when there is no container or no manager for
			// the world, so callers must check for null.
			regionNames = regionManager == null ? null : regionManager.getApplicableRegionsIDs(blockVector);
		}
		return regionNames;
	}

	@Override
	boolean canExplode(final Player ply, final Location loc) {
		ensureInitialized();
		if (regionQuery == null) return true;
		final LocalPlayer localPlayer = worldGuardPlugin.wrapPlayer(ply);
		final com.sk89q.worldedit.util.Location location = BukkitAdapter.adapt(loc);
		// Only the OTHER_EXPLOSION flag is tested, for this player at the location.
		return regionQuery.testState(location, localPlayer, Flags.OTHER_EXPLOSION);
	}

	@Override
	public void setData(final org.bukkit.World world, final Object data) {
		// Data that is not a WorldEdit Region is ignored.
		if (!(data instanceof Region)) return;
		final Region region = (Region) data;
		try (EditSession editSession = WorldEdit.getInstance().getEditSessionFactory()
		                                        .getEditSession(BukkitAdapter.adapt(world), -1)) {
			editSession.setBlocks(region, BlockTypes.AIR.getDefaultState());
		} catch (final MaxChangedBlocksException e) {
			// If the block limit is hit, the stack trace is printed and the method returns
			// normally.
			e.printStackTrace();
		}
	}

	@Override
	public Region getRegion(final Location min, final Location max) {
		final BlockVector3 minPoint = BukkitAdapter.asBlockVector(min);
		final BlockVector3 maxPoint = BukkitAdapter.asBlockVector(max);
		// The two corners become a box that includes both corner blocks.
		return new CuboidRegion(BukkitAdapter.adapt(min.getWorld()), minPoint, maxPoint);
	}

	@Override
	public Region getRegionAt(final Location center, final int radius) {
		// Equal radii on all three axes make the ellipsoid a sphere around the center block.
		return getRegionsNear(center, radius, radius, radius);
	}

	@Override
	public Region getRegionsNear(final Location center, final int x, final int y, final int z) {
		// The three arguments are the ellipsoid's radii along X, Y and Z, not coordinates,
		// centered on the block that holds center.
		return new EllipsoidRegion(new BukkitWorld(center.getWorld()),
		                           BukkitAdapter.asBlockVector(center), Vector3.at(x, y, z));
	}
}
