/*
 * Connects protection checks to another server plugin that is reached only through reflection. A
 * static initializer fills a table of 37 strings by XOR-decoding packed data, and those strings
 * supply the class names, method names and messages used everywhere else. initReflection runs at
 * the start of each query method and resolves classes, methods and a constructor into static
 * fields the first time it is called. Each query then builds a region object from a Location, asks
 * the manager what sits there, and walks owner or member objects to collect UUIDs or chunks.
 * Failures inside a query return false or whatever list was built so far.
 */
package com.welvinia.editablesign.protection;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.core.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * All state is static, so every instance shares one resolved reflection table; hookInto is what
 * puts an instance into the caller's set.
 */
class ProtectionHook extends ProtectionHook2 {

	/**
	 * Set to true after the first attempt even if resolution threw, so a failed lookup is never
	 * retried and the unresolved fields stay null.
	 */
	private static boolean initialized = false;
	private static Class apiClass;
	private static Method permissionMethod;
	private static Class regionClass;
	private static Method getWorldMethod;
	private static Method getXMethod;
	private static Method getZMethod;
	private static Constructor regionConstructor;
	private static Class managerClass;
	private static Method getManagerMethod;
	private static Method getRegionMethod;
	private static Method getRegionsMethod;
	private static Method getInstanceMethod;
	private static Method getNameMethod;
	private static Method findPlayerMethod;
	
	private static Class ownerClass;
	private static Method getOwnerMethod;
	
	private static Class memberClass;
	private static Method getMembersMethod;
	
	private static Class apiInstanceClass;
	private static Method getApiInstanceMethod;
	private static Method getPlayerRegionMethod;
	
	private static Method getMemberIdsMethod;
	private static Method getPlayerMethod;
	private static Method getUuidStringMethod;
	private static Method getOwnerIdsMethod;
	
	/**
	 * These stay null when the flag class cannot be loaded; canBuild and canBreak then pass a
	 * String from the table to the String overload of permissionMethod.
	 */
	private static Object breakFlag;
	private static Object buildFlag;

	/**
	 * Index positions are fixed by the order of chunks in the packed data, so inserting or
	 * reordering chunks shifts every strings[n] lookup in the file.
	 */
	private static final String[] strings;

	static {
		String[] decoded = new String[37];
		int count = 0;
		// each packed block starts with a chunk of known length; every later chunk is preceded by its length
		String[] packed = { "", "" };
		// One initial chunk length per packed block; '"' is the char 34, so the first block's
		// first chunk is 34 chars long.
		int[] firstLengths = { '"', 5 };
		for (int block = 0; block < packed.length; block++) {
			String data = packed[block];
			int length = data.length();
			int chunkLength = firstLengths[block];
			int pos = 0;
			// Decodes one chunk per pass and stops once pos reaches the end of the block; count
			// keeps running across blocks, so both blocks together must yield at most 37 chunks.
			while (true) {
				decoded[count++] = decode(data.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos >= length) {
					break;
				}
				// The char right after a chunk is read as the length of the next chunk. For
				// example, after the first 5 chars of the second block, the char at position 5
				// gives the next length n, and that chunk covers positions 6 to 5+n.
				chunkLength = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}

	/**
	 * XORs each char with a key that repeats every 7 positions, chosen by index modulo 7. For
	 * example, index 8 gives 8 % 7 = 1, so key 62, and 'A' (65) becomes char 127. Applying the
	 * same keys again restores the input.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 56;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 30;
					break;
				case 3:
					key = 110;
					break;
				case 4:
					key = 30;
					break;
				case 5:
					key = 107;
					break;
				default:
					key = 2;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}
	
	@Override
	boolean hookInto(Set<ProtectionHook2> s) {
		// Hooks in only if the named plugin is enabled and the version of the plugin named by
		// strings[34] starts with a given prefix; otherwise the caller's set is left untouched.
		if (!Bukkit.getServer().getPluginManager().isPluginEnabled(strings[27])) {
			return false;
		}
		if (Bukkit.getServer().getPluginManager().getPlugin(strings[34]).getDescription().getVersion().startsWith(strings[25])) {
			// Returns true when this hook is already present; otherwise it returns the result of
			// add, which is true for a standard Set.
			return s.contains(this)?true:s.add(this);
		}
		return false;
	}

	static void initReflection() {
		if (initialized) {
			return;
		}
		try {
			Class flagClass = null;
			// The flag class is optional. Any Throwable here, including a class that cannot be
			// found, clears both flags, and that choice decides which overload of permissionMethod
			// is looked up below.
			try {
				flagClass = Class.forName(strings[21]);
			    breakFlag = ReflectionUtil.getConstant(flagClass, strings[35]);
			    buildFlag = ReflectionUtil.getConstant(flagClass, strings[33]);
			    } catch (Throwable e) {
			    breakFlag = null;
			    buildFlag = null;
			}
			apiClass = Class.forName(strings[31]);
			if (breakFlag == null) {
				// The last parameter is a primitive boolean, so Boolean.TYPE is required for
				// getMethod to find the overload.
				permissionMethod = apiClass.getMethod(strings[13], new Class[] { Player.class, Location.class, String.class, Boolean.TYPE });
			} else {
				permissionMethod = apiClass.getMethod(strings[12], new Class[] { Player.class, Location.class, flagClass, Boolean.TYPE });
			}

			ownerClass = Class.forName(strings[32]);
			getOwnerMethod = ownerClass.getMethod(strings[24], new Class[0]);

			regionClass = Class.forName(strings[7]);
			getWorldMethod = regionClass.getMethod(strings[8], new Class[0]);
			getXMethod = regionClass.getMethod(strings[23], new Class[0]);
			getZMethod = regionClass.getMethod(strings[30], new Class[0]);
			regionConstructor = regionClass.getConstructor(new Class[] { Location.class });

			managerClass = Class.forName(strings[10]);
			getManagerMethod = managerClass.getMethod(strings[18], new Class[0]);
			getRegionMethod = managerClass.getMethod(strings[26], new Class[] { regionClass });
			getRegionsMethod = managerClass.getMethod(strings[6], new Class[] { ownerClass });

			Class getNamedClass = Class.forName(strings[16]);
			getInstanceMethod = getNamedClass.getMethod(strings[15], new Class[0]);
			getNameMethod = getNamedClass.getMethod(strings[14], new Class[0]);
			findPlayerMethod = getNamedClass.getMethod(strings[3], new Class[] { String.class });


			memberClass = Class.forName(strings[36]);
			getMembersMethod = memberClass.getMethod(strings[17], new Class[0]);
			
			apiInstanceClass = Class.forName(strings[0]);
			getApiInstanceMethod = apiInstanceClass.getMethod(strings[15], new Class[0]);
			getPlayerRegionMethod = apiInstanceClass.getMethod(strings[29], new Class[] { Player.class });

			getMemberIdsMethod = ownerClass.getMethod(strings[9], new Class[0]);
			getPlayerMethod = memberClass.getMethod(strings[1], new Class[0]);
			getUuidStringMethod = memberClass.getMethod(strings[20], new Class[0]);
			getOwnerIdsMethod = ownerClass.getMethod(strings[11], new Class[] { regionClass });
		} catch (Exception ex) {
			LogSettings.logger.warning(strings[28]);
			ex.printStackTrace();
		}
		initialized = true;
	}

	@Override
	String getPluginName() {
		return strings[22];
	}

	@Override
	boolean canBuild(Player p, Location l, int opId, byte opData) {
		initReflection();
		try {
			// Invoked with a null receiver, so permissionMethod is static. A missing method, a
			// null result or a failed cast to Boolean all end in false.
			return (Boolean) (buildFlag == null ? permissionMethod.invoke(null, new Object[] { p, l, strings[19], false }) : permissionMethod.invoke(null, new Object[] { p, l, buildFlag, false }));
		} catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	@Override
	boolean canBreak(Player p, Location l, int opId, byte opData) {
		initReflection();
		try {
			 // Works like canBuild but uses the break flag or its String fallback.
			 return (Boolean) (breakFlag == null ? permissionMethod.invoke(null, new Object[] { p, l, strings[2], false }) : permissionMethod.invoke(null, new Object[] { p, l, breakFlag, false }));
		} catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
			return false;
		}
	}

	@Override
	boolean isOwner(Player p, Location l) {
		initReflection();
		try {
			// Creates a region object for the location, gets what the manager holds there, and
			// compares that object with the name returned by the singleton from getInstanceMethod.
			Object region = regionConstructor.newInstance(new Object[] { l });
			Object location = getRegionMethod.invoke(getManagerMethod.invoke(null, new Object[0]), new Object[] { region });
			return location.equals(getNameMethod.invoke(getInstanceMethod.invoke(null, new Object[0])));
		} catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * The region accessors return Long values, which are narrowed to int chunk coordinates. Any
	 * failure is printed and gives null.
	 */
	private static Chunk toChunk(Object o) throws IllegalStateException {
	    try {
			World world = (World)getWorldMethod.invoke(o);
			Integer x = ((Long)getXMethod.invoke(o)).intValue(),
			  z = ((Long)getZMethod.invoke(o)).intValue();
			if (x == null) {
			    throw new IllegalStateException(strings[5]);
			}
			if (z == null) {
			    throw new IllegalStateException(strings[4]);
			}
			return world.getChunkAt(x, z);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return null;
	}
	
	@Override
	List<Chunk> getChunks(Location loc, boolean isOwner) {
		initReflection();
		List<Chunk> ids = new ArrayList<Chunk>();
        try {
        	Object region = regionConstructor.newInstance(new Object[] { loc });
        	Object ownerFPlayer = getRegionMethod.invoke(getManagerMethod.invoke(null, new Object[0]), new Object[] { region });
        	// getManagerMethod is invoked a second time here rather than reusing the earlier
        	// manager object.
        	Set<?> owners = (Set<?>) getRegionsMethod.invoke(getManagerMethod.invoke(null, new Object[0]), new Object[] { ownerFPlayer });
        	// Each element of the returned set is converted on its own, so the list has one entry
        	// per element, including any null result from toChunk.
        	for (Object o : owners) {
        		ids.add(toChunk(o));
        	}
        } catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
		}
		return ids;
	}

	@Override
	List<UUID> getOwnerIds(Location location) {
		initReflection();
	    List<UUID> owningPlayers = new ArrayList<UUID>();
		try {
			Object r = regionConstructor.newInstance(new Object[] { location });
			Object faction = getRegionMethod.invoke(getManagerMethod.invoke(null), new Object[] { r });
			Object fplayer = getOwnerMethod.invoke(faction);
			Player p = (Player)getPlayerMethod.invoke(fplayer);
			owningPlayers.add(p.getUniqueId());
		} catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
		}
		return owningPlayers;
	}
	
	@Override
	List<UUID> getOwnerIdsByName(String player) {
		initReflection();
	    List<UUID> owningPlayers = new ArrayList<UUID>();
		try {
			Object me = getInstanceMethod.invoke(null);
			Object p = findPlayerMethod.invoke(me, new Object[] { player });
			Object fplayer = getOwnerMethod.invoke(p);
			Player pl = (Player)getPlayerMethod.invoke(fplayer);
			owningPlayers.add(pl.getUniqueId());
		} catch (Exception | Error ex) {
			if (LogSettings.debug) {
				ex.printStackTrace();
			}
		}
		return owningPlayers;
	}
	
	
	@Override
	List<UUID> getMemberIds(Location location) {
		initReflection();
		List<UUID> owningPlayers = new ArrayList<UUID>();
		try {
			Object r = regionConstructor.newInstance(new Object[] { location });
			Object faction = getRegionMethod.invoke(getManagerMethod.invoke(null), new Object[] { r });
			Set<?> fplayers = (Set<?>) getMemberIdsMethod.invoke(faction);
			for (Object s :fplayers) {
				UUID player = UUID.fromString((String)getUuidStringMethod.invoke(s));
				owningPlayers.add(player);
			}
		} catch (Exception | Error ex) {
			// Unlike the other queries, this prints the stack trace whether or not debug is on.
			ex.printStackTrace();
		}
		return owningPlayers;
	}
	
	
	@Override
	List<UUID> getMemberIdsOfPlayer(Player p) {
		initReflection();
	    List<UUID> owningPlayers = new ArrayList<UUID>();
	  try {
	    Object faction = getPlayerRegionMethod.invoke(null,new Object[] { p });
	    Set<?> fplayers = (Set<?>) getMemberIdsMethod.invoke(getMembersMethod.invoke(faction));
	    for (Object f :fplayers) {
	    	owningPlayers.add(UUID.fromString((String)getUuidStringMethod.invoke(f)));
	    }
	  } catch (Exception ex) {
	    if (LogSettings.debug) {
	      ex.printStackTrace();
	    }
	  }
	  return owningPlayers;
	}


	@Override
	List<UUID> getMemberIdsByName(String f) {
		initReflection();
		List<UUID> owningPlayers = new ArrayList<UUID>();
		  try {
		    Object me = getInstanceMethod.invoke(null);
		    Object faction = findPlayerMethod.invoke(me,new Object[] { f });
		    Set<?> fplayers = (Set<?>) getMemberIdsMethod.invoke(faction);
		    for (Object f1 :fplayers) {
		    	UUID player = UUID.fromString((String)getUuidStringMethod.invoke(f1));
		    	owningPlayers.add(player);
		    }
		  } catch (Exception ex) {
		    if (LogSettings.debug) {
		      ex.printStackTrace();
		    }
		  }
		  return owningPlayers;
	}

}
