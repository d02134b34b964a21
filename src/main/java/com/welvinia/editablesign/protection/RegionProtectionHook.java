package com.welvinia.editablesign.protection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.editablesign.core.LogSettings;

class RegionProtectionHook extends ProtectionHook2 {

	private static final String[] lookupNames;
	static {
		// @formatter:off
		String[] names = new String[5];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\u0006';
		int pos = -1;
		boolean secondPart = false;
		// Entries are length-prefixed and XOR-decoded with a repeating 7-value key
		while (true) {
			pos++;
			char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 125;
						break;
					case 1:
						key = 64;
						break;
					case 2:
						key = 26;
						break;
					case 3:
						key = 30;
						break;
					case 4:
						key = 51;
						break;
					case 5:
						key = 81;
						break;
					default:
						key = 82;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			names[count++] = new String(chars).intern();
			pos += partLength;
			if (pos < encodedLength) {
				partLength = encoded.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			partLength = '\u000e';
			pos = -1;
			secondPart = true;
		}
		lookupNames = names;
		// @formatter:on
	}

	private static boolean initialized = false;
	private static Class regionClass;
	private static Constructor regionConstructor;
	private static Class checkClass;
	private static Method checkMethod;

	/*
	 * Check if the required protection plugin is enabled and register this
	 * hook in the given set.
	 */
	@Override
	boolean isPluginEnabledOnce(Set<ProtectionHook2> alreadyInitiated) {
		if (!Bukkit.getServer().getPluginManager()
				.isPluginEnabled(lookupNames[2])) {
			return false;
		}

		if (alreadyInitiated.contains(this)) {
			return true;
		}
		alreadyInitiated.add(this);
		return true;
	}

	private static void initReflection() {
		if (initialized) {
			return;
		}

		try {
			regionClass = Class.forName(lookupNames[1]);
			regionConstructor = regionClass.getConstructor(Location.class);
			checkClass = Class.forName(lookupNames[4]);
			checkMethod = checkClass.getMethod(lookupNames[3], regionClass);
		} catch (Exception e) {
			if (LogSettings.debug) {
				e.printStackTrace();
			}
		}

		initialized = true;
	}

	/*
	 * Return the name of the protection plugin
	 */
	@Override
	String getPluginName() {
		return lookupNames[0];
	}

	/*
	 * Check if a player can build at a location
	 */
	@Override
	boolean canBuild(Player player, Location location, int playerRank,
			byte configBreakDecay) {
		return isAllowed(player, location, playerRank, configBreakDecay);
	}

	/*
	 * Not allowed when the protection plugin reports something at the
	 * location; allowed otherwise, also when the lookup fails.
	 */
	@Override
	boolean isAllowed(Player player, Location location, int playerRank,
			byte configBreakDecay) {
		initReflection();
		try {
			Object region = regionConstructor.newInstance(location);
			Object result = checkMethod.invoke(region);
			if (result != null) {
				return false;
			}
		} catch (Exception | Error e) {
			if (LogSettings.debug) {
				e.printStackTrace();
			}
			return true;
		}
		return true;
	}

	/*
	 * Check if a player is allowed to interact with a location. Used to
	 * determine if the player can edit the sign contents in the protection
	 * area.
	 */
	@Override
	boolean canInteract(Player player, Location location) {
		initReflection();
		try {
			Object region = regionConstructor.newInstance(location);
			Object result = checkMethod.invoke(region);
			if (result != null) {
				return false;
			}
		} catch (Exception | Error e) {
			if (LogSettings.debug) {
				e.printStackTrace();
			}
			return true;
		}
		return true;
	}

	/*
	 * Get a List of chunks at the given location. Only the chunk of the
	 * location itself is returned.
	 */
	@Override
	List<Chunk> getChunks(Location loc, boolean neighbors) {
		List<Chunk> result = new ArrayList<Chunk>();
		Chunk currentChunk = loc.getChunk();
		result.add(currentChunk);
		return result;
	}

	@Override
	List<UUID> getUuidsAtLocation(Location insideLocation) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getUuidsByName(String name) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getOwnersAtLocation(Location insideLocation) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getUuidsByPlayer(Player player) {
		return new ArrayList<UUID>();
	}

	@Override
	List<UUID> getUuidsByString(String name) {
		return new ArrayList<UUID>();
	}
}
