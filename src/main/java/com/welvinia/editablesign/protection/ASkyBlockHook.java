/*
 * Adapts the ASkyBlock island API to the ProtectionHook2 contract, so that permission checks can
 * ask who owns or belongs to the island at a location. isActive adds the hook to the caller's
 * shared set only while the plugin named by pluginNames[0] is enabled. canUseAt and canUse both
 * reduce to isOwnerOrMember, which reuses getMembers. Each query fetches the island again through
 * ASkyBlockAPI.getInstance() and builds a new list, which is empty rather than null when no island
 * is found.
 */
package com.welvinia.editablesign.protection;

import com.wasteofplastic.askyblock.ASkyBlockAPI;
import com.wasteofplastic.askyblock.Island;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

class ASkyBlockHook extends ProtectionHook2 {

	/**
	 * Filled once by the static initializer with two entries: index 0 is passed to the plugin
	 * manager's enabled check, and index 1 is returned by getPluginName.
	 */
	private static final String[] pluginNames;
	// Decodes the XOR-obfuscated string table; each segment is prefixed by its length
	static {
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\t';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int key;
				// The key depends only on the character's position modulo 7, so the same seven-key
				// cycle restarts at the beginning of every segment.
				switch (index % 7) {
					case 0:
						key = 78;
						break;
					case 1:
						key = 60;
						break;
					case 2:
						key = 89;
						break;
					case 3:
						key = 89;
						break;
					case 4:
						key = 107;
						break;
					case 5:
						key = 23;
						break;
					default:
						key = 6;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			// Offset moves past the segment just read. The character found there gives the next
			// segment's length, and the loop stops once offset reaches the end of the encoded
			// text.
			if ((offset += segmentLength) < encodedLength) {
				segmentLength = encoded.charAt(offset);
				continue;
			}
			pluginNames = decoded;
			break;
		}
	}

	@Override
	boolean isActive(Set<ProtectionHook2> activeProtectionHooks) {
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(pluginNames[0])) {
			// Registration is a side effect of the check, so every call that finds the plugin
			// enabled also changes the caller's set.
			if (!activeProtectionHooks.contains(this)) {
				activeProtectionHooks.add(this);
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	String getPluginName() {
		return pluginNames[1];
	}

	@Override
	boolean canUseAt(Player player, Location location, int testSize, byte testDepth) {
		return canUse(player, location, testSize, testDepth);
	}

	@Override
	boolean canUse(Player player, Location location, int testSize, byte testDepth) {
		return isOwnerOrMember(player, location);
	}

	@Override
	boolean isOwnerOrMember(Player player, Location location) {
		Island island = ASkyBlockAPI.getInstance().getIslandAt(location);
		// The owner is tested first. The membership test resolves the island a second time through
		// getMembers. The result is false when no island covers the location.
		boolean result = island != null && (player.getUniqueId().equals(island.getOwner()) || (getMembers(location).contains(player.getUniqueId())));
		return result;
	}

	@Override
	int getLevel(UUID playerUUID, Location location) {
		// The level is looked up by player alone and the location is ignored. The long level is
		// narrowed by a cast, so values outside int range wrap.
		return (int) (ASkyBlockAPI.getInstance().getLongIslandLevel(playerUUID));
	}

	@Override
	List<Chunk> getChunks(Location location, boolean onlyLoadedChunks) {
		List<Chunk> chunks = new ArrayList<>();
		// The worlds are compared by reference, so a location outside the island world always
		// yields an empty list.
		if (location.getWorld() == ASkyBlockAPI.getInstance().getIslandWorld()) {
			Island island = ASkyBlockAPI.getInstance().getIslandAt(location);
			if (island != null) {
				Location islandLoc = island.getCenter();
				// Half the island distance is taken on each side of the centre. For example,
				// centre x=100 and distance 200 give x from 0 to 200, and floor(200/16)=12 gives
				// chunks 0 to 12.
				int xMin = islandLoc.getBlockX() - (island.getIslandDistance() / 2);
				int xMax = islandLoc.getBlockX() + (island.getIslandDistance() / 2);
				int zMin = islandLoc.getBlockZ() - (island.getIslandDistance() / 2);
				int zMax = islandLoc.getBlockZ() + (island.getIslandDistance() / 2);
				// Flooring a division by 16d keeps negative blocks in the correct chunk: block -1
				// maps to chunk -1, not 0.
				int minXChunk = (int) Math.floor(xMin / 16d);
				int maxXChunk = (int) Math.floor(xMax / 16d);
				int minZChunk = (int) Math.floor(zMin / 16d);
				int maxZChunk = (int) Math.floor(zMax / 16d);
				World world = location.getWorld();
				for (int x = minXChunk; x <= maxXChunk; x++) {
					for (int z = minZChunk; z <= maxZChunk; z++) {
						// When only loaded chunks are wanted, unloaded ones are skipped before
						// getChunkAt, which would otherwise load them.
						if (onlyLoadedChunks && !world.isChunkLoaded(x, z)) {
							continue;
						}
						chunks.add(world.getChunkAt(x, z));
					}
				}
			}
		}
		return chunks;
	}

	@Override
	List<UUID> getOwners(Location location) {
		List<UUID> owners = new ArrayList<>();
		Island island = ASkyBlockAPI.getInstance().getIslandAt(location);
		if (island != null) {
			// The list holds at most one UUID, because an island has a single owner field.
			owners.add(island.getOwner());
		}
		return owners;
	}

	@Override
	List<UUID> getNamedMembers(String suffix) {
		// Name-based lookup is not supported by this hook, so it always returns an empty list.
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembers(Location location) {
		List<UUID> members = new ArrayList<>();
		Island island = ASkyBlockAPI.getInstance().getIslandAt(location);
		if (island != null) {
			members.addAll(island.getMembers());
		}
		return members;
	}

	@Override
	List<UUID> getTeamMembers(Player player) {
		List<UUID> members = new ArrayList<>();
		// The team is resolved from the player's UUID alone, with no location involved.
		members.addAll(ASkyBlockAPI.getInstance().getTeamMembers(player.getUniqueId()));
		return members;
	}

	@Override
	List<UUID> getNamedTeamMembers(String suffix) {
		// Always empty, like getNamedMembers.
		return new ArrayList<>();
	}

}
