/*
 * Adapts the BentoBox island manager to the ProtectionHook2 contract and answers ownership,
 * membership and chunk-coverage queries for the island at a location. isActive checks whether the
 * plugin named by pluginNames[1] is enabled and, if so, adds the hook to the caller's shared set.
 * canUseAt and canUse both reduce to isOwnerOrMember, which reuses getMembers. Island lookups
 * return Optional, and each method maps an absent island to false, 0 or an empty list.
 */
package com.welvinia.editablesign.protection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import world.bentobox.bentobox.BentoBox;
import world.bentobox.bentobox.database.objects.Island;

class BentoBoxHook extends ProtectionHook2 {

	/**
	 * The index roles are the reverse of the ASkyBlock hook: index 1 goes to the enabled check,
	 * and index 0 is returned by getPluginName.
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
				// The key comes from a seven-step cycle indexed by position within the segment.
				switch (index % 7) {
					case 0:
						key = 6;
						break;
					case 1:
						key = 114;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 78;
						break;
					case 4:
						key = 64;
						break;
					case 5:
						key = 126;
						break;
					default:
						key = 67;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			// The character after each segment gives the next segment's length, and decoding ends
			// when offset reaches the end.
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
		// An enabled plugin adds the hook to the shared set as part of the check.
		if (Bukkit.getServer().getPluginManager().isPluginEnabled(pluginNames[1])) {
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
		return pluginNames[0];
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
		// An empty Optional means no island covers the location, so the method returns false.
		Optional<Island> island = BentoBox.getInstance().getIslands().getIslandAt(location);
		if (island.isPresent())
			return player.getUniqueId().equals(island.get().getOwner()) || getMembers(location).contains(player.getUniqueId());
		return false;
	}

	@Override
	int getLevel(UUID playerUUID, Location location) {
		// The level is always 0, whatever the player or location.
		return 0;
	}

	@Override
	List<Chunk> getChunks(Location location, boolean onlyLoadedChunks) {
		List<Chunk> chunks = new ArrayList<>();
		Optional<Island> is = BentoBox.getInstance().getIslands().getIslandAt(location);
		if (is.isPresent()) {
			Island island = is.get();
			Location loc = island.getCenter();
			// The range is used as the half-width around the centre. For example, centre 0 and
			// range 50 give blocks -50 to 50, which floor to chunks -4 to 3. There is no
			// island-world check before the lookup.
			int xMin = loc.getBlockX() - island.getRange();
			int xMax = loc.getBlockX() + island.getRange();
			int zMin = loc.getBlockZ() - island.getRange();
			int zMax = loc.getBlockZ() + island.getRange();
			int minXChunk = (int) Math.floor(xMin / 16d);
			int maxXChunk = (int) Math.floor(xMax / 16d);
			int minZChunk = (int) Math.floor(zMin / 16d);
			int maxZChunk = (int) Math.floor(zMax / 16d);
			World world = location.getWorld();
			for (int x = minXChunk; x <= maxXChunk; x++) {
				for (int z = minZChunk; z <= maxZChunk; z++) {
					// Unloaded chunks are skipped when only loaded ones are requested.
					if (onlyLoadedChunks && !world.isChunkLoaded(x, z)) {
						continue;
					}
					chunks.add(world.getChunkAt(x, z));
				}
			}
		}
		return chunks;
	}

	@Override
	List<UUID> getOwners(Location location) {
		List<UUID> owners = new ArrayList<>();
		Optional<Island> is = BentoBox.getInstance().getIslands().getIslandAt(location);
		if (is.isPresent()) {
			// The owner is added without a null check, so the list holds one entry whenever an
			// island exists.
			owners.add(is.get().getOwner());
		}
		return owners;
	}

	@Override
	List<UUID> getNamedMembers(String suffix) {
		return new ArrayList<>();
	}

	@Override
	List<UUID> getMembers(Location location) {
		List<UUID> members = new ArrayList<>();
		Optional<Island> is = BentoBox.getInstance().getIslands().getIslandAt(location);
		if (is.isPresent()) {
			// Only the keys of the island's member map are collected.
			members.addAll(is.get().getMembers().keySet());
		}
		return members;
	}

	@Override
	List<UUID> getTeamMembers(Player player) {
		List<UUID> members = new ArrayList<>();
		// The player's island owner is resolved in the player's current world. With no owner, the
		// list stays empty, and with one, that owner's island members are added.
		UUID owner = BentoBox.getInstance().getIslands().getOwner(player.getWorld(), player.getUniqueId());
		if (owner != null) {
			members.addAll(BentoBox.getInstance().getIslands().getMembers(player.getWorld(), owner));
		}
		return members;
	}

	@Override
	List<UUID> getNamedTeamMembers(String suffix) {
		// Always empty, because name-based team lookup is not supported here.
		return new ArrayList<>();
	}

}
