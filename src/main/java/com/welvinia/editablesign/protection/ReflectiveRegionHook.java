/*
 * Answers protection checks for a region plugin through reflection, resolving a region class and a
 * region-set class by name from lookupNames and caching their methods in static fields.
 * canPlaceBlock, canInteract and canEditSign all lead to isMemberAt, which reads owners and then
 * members at a location through getRegionOwners and getRegionMembers. getPlayerRegionIds finds a
 * region set by the player's UUID and gathers member ids from that set's regions in the player's
 * world. Each reflective method calls initReflection first and returns its own fallback on
 * failure, printing traces only in debug mode.
 */
package com.welvinia.editablesign.protection;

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

import com.welvinia.editablesign.core.LogSettings;

class ReflectiveRegionHook extends ProtectionHook2 {

    /**
     * Eleven names, indices 0 to 10, read by initReflection, getPluginName and isEnabled.
     */
    private final static String[] lookupNames;
    // decodes the obfuscated lookup names
    static{
  	  String decrypt="";String[] values=new String[11];int valueIndex=0;int decryptPos=-1;int decryptLen=decrypt.length();char decryptCh=10;int blockInd=-1;
  	  decode:
  	  while(true){decryptPos++;String block=decrypt.substring(decryptPos, decryptPos+decryptCh);
  	  char[] chars=block.toCharArray();int charInd=-1;int max=chars.length;char key=0;
  	  while(true){charInd+=1;if(charInd>0&&!(charInd<max)){break;}int charCode=chars[charInd];int index=charInd;switch (index % 7) {
  	case 0: default: key = '\n'; break;
  	case 1: key = '\u0016'; break;
  	case 2: key = 'I'; break;
  	case 3: key = 'S'; break;
  	case 4: key = '\u0016'; break;
  	case 5: key = '\u0010'; break;
  	case 6: key = 'h'; break;
  	}
  	  charCode=charCode^key;chars[charInd]=(char)charCode;}
  	  // initialized is assigned false here. Its declaration below has no initializer, so this
  	  // value stands when initReflection first runs.
  	  String decrypted=new String(chars).intern();switch(blockInd){case 0:values[valueIndex++]=decrypted;decryptPos+=decryptCh;if(decryptPos<decryptLen){decryptCh=decrypt.charAt(decryptPos);continue;}else{lookupNames=values;initialized=false;break decode;}
  	  default:values[valueIndex++]=decrypted;decryptPos+=decryptCh;if(!(decryptPos<decryptLen)){decrypt="";decryptLen=decrypt.length();decryptCh=34;decryptPos=-1;blockInd=0;continue;}else{decryptCh=decrypt.charAt(decryptPos);continue;}
  		}
  	  }
  	}
    /**
     * Read by initReflection to skip the lookups. The Method fields are static, so all instances
     * share one set of cached methods.
     */
    private static boolean initialized;
    private static Method regionAtMethod;
    private static Method membersMethod, regionByIdMethod, ownersMethod, playerRegionsMethod, getRegionsMethod, worldRegionsMethod;

    private static void initReflection() {
        if (initialized) {
            return;
        }

        try {
            Class<?> regionClass = Class.forName(lookupNames[7]);

            // getDeclaredMethod finds only methods declared on the class itself, including
            // non-public ones, while getMethod also finds inherited public methods.
            regionAtMethod = regionClass.getDeclaredMethod(lookupNames[3], Location.class);
            regionByIdMethod = regionClass.getMethod(lookupNames[6], UUID.class);
            playerRegionsMethod = regionClass.getMethod(lookupNames[2], UUID.class);
            membersMethod = regionClass.getMethod(lookupNames[0]);
            ownersMethod = regionClass.getMethod(lookupNames[4]);

            // If the first class lookup throws, none of the fields below are assigned. Later
            // invoke calls on the null fields then throw, and each caller's Throwable handler
            // absorbs it.
            Class<?> setClass = Class.forName(lookupNames[9]);
            getRegionsMethod = setClass.getDeclaredMethod(lookupNames[10], UUID.class);
            worldRegionsMethod = setClass.getDeclaredMethod(lookupNames[1], World.class, boolean.class);

        } catch (Throwable t) {
            // The trace prints whatever the debug setting, unlike the other handlers in this
            // class.
            t.printStackTrace();
        }
    }

    @Override
    String getPluginName() {
        return lookupNames[5];
    }

    @Override
    boolean isEnabled(Set<ProtectionHook2> addedHooks) {
        // Same rule as the other hook: the result equals whether the plugin is enabled, and the
        // set gains this hook only once.
        boolean pluginEnabled = Bukkit.getServer().getPluginManager()
                .isPluginEnabled(lookupNames[8]);

        if (pluginEnabled && !addedHooks.contains(this)) {
            addedHooks.add(this);
            return true;

        }

        return pluginEnabled;
    }

    @Override
    boolean canPlaceBlock(Player player, Location location,
                          int blockTypeId, byte blockData) {
        // All three permission checks reduce to isMemberAt; block type and data are not used.
        return canEditSign(player, location);
    }

    @Override
    boolean canInteract(Player player, Location location,
                        int blockTypeId, byte blockData) {
        return canEditSign(player, location);
    }

    @Override
    boolean canEditSign(Player player, Location location) {
        return isMemberAt(player, location);
    }

    // no region allows, an empty owner list denies, otherwise owners or members are allowed
    private boolean isMemberAt(Player player, Location location) {
        UUID uuid = player.getUniqueId();

        try {

            // Null means no region here. An empty list can also come from a reflective failure, so
            // a failure denies.
            List<UUID> list = getRegionOwners(location);
            if (list == null) {
                return true;
            }

            if (list.size() > 0) {
                if (list.contains(uuid)) {
                    return true;
                }
                // For example, if the owners are [A] and the members are [B], player B passes and
                // player C is denied. A null members list makes contains throw, and the handler
                // below turns that into false.
                list = getRegionMembers(location);
                return list.contains(uuid);
            }

            return false;

        } catch (Throwable t) {
            if (LogSettings.debug) {
                t.printStackTrace();
            }
        }
        // Reached only after a caught failure, so errors deny here, where the other hook allows.
        return false;
    }

    @Override
    List<Chunk> getChunksAt(Location location, boolean shouldContainPlayer) {
        List<Chunk> list = new ArrayList<>();
        list.add(location.getChunk());
        return list;
    }

    @Override
    List<UUID> getRegionOwners(Location location) {
        initReflection();

        try {

            // The region lookup is invoked with a null receiver, so it must be static. The cast to
            // a UUID list is unchecked and its elements are not verified.
            Object sr = regionAtMethod.invoke(null, location);
            if (sr != null) {
                return (List<UUID>) ownersMethod.invoke(sr);
            }
            return null;
        } catch (Throwable t) {
            if (LogSettings.debug) {
                t.printStackTrace();
            }
        }
        // Failure gives an empty list, not null, which isMemberAt reads as a region with no
        // owners.
        return new ArrayList<>();
    }

    @Override
    List<UUID> getIdsForName(String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionMembers(Location location) {
        initReflection();

        try {

            Object sr = regionAtMethod.invoke(null, location);

            if (sr != null) {
                // Returns null, like getRegionOwners, when no region exists at the location.
                return (List<UUID>) membersMethod.invoke(sr);
            }
            return null;
        } catch (Throwable t) {
            if (LogSettings.debug) {
                t.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    @Override
    List<UUID> getPlayerRegionIds(Player player) {
        initReflection();
        // Ids from all regions are appended in order, so duplicates across regions are kept.
        List<UUID> list = new ArrayList<>();

        try {

            // The object returned for the player's UUID is then asked for its regions in the
            // player's world, with true as the boolean argument.
            Object areas = getRegionsMethod.invoke(null, player.getUniqueId());

            if (areas == null) return list;
            List<Object> sets = (List) worldRegionsMethod.invoke(areas, player.getWorld(), true);
            if (sets == null) return list;

            for (Object set : sets) {
                // A null members list makes addAll throw. The handler then returns the ids
                // collected before that region.
                List<UUID> memB = (List) membersMethod.invoke(set);

                list.addAll(memB);
            }
        } catch (Throwable t) {
            if (LogSettings.debug) {
                t.printStackTrace();
            }
        }

        return list;
    }

    @Override
    List<UUID> getIdsForGroup(String group) {
        // Group lookups are not supported and give a new empty list, as getIdsForName does.
        return new ArrayList<>();
    }
}
