/*
 * Connects the sign plugin's protection checks to a region-claim plugin that is reached only
 * through reflection, so none of its classes are referenced at compile time. isAvailable registers
 * this hook when the plugin named in the lookup table is enabled with a matching version prefix.
 * Each query method first calls loadReflection, which resolves the classes and methods once into
 * static fields shared by every instance. Queries then map a Location to a region through a static
 * lookup and the region manager, and read permissions, chunks, owners or members from it. Failures
 * are caught per call and yield false or an empty or partial list.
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
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.editablesign.core.LogSettings;

class ClaimRegionHook extends ProtectionHook2 {

    /**
     * Guard for loadReflection; once true, resolution is never attempted again.
     */
    private static boolean initialized;

    private static Class regionClass;

    private static Method regionOfLocation;

    private static Method getChunk;

    private static Class regionManagerClass;

    private static Method getRegionManager;

    private static Method getRegionAt;

    private static Method getRegionSetFor;

    private static Class locationClass;

    private static Class flagEnumClass;

    private static Class flagClass;

    private static Method getFlagMethod;

    private static Class memberClass;

    private static Method getRoleMethod;

    private static Method getMembersMethod;

    private static Method hasPermissionMethod;

    private static Class roleClass;

    private static Class apiClass;

    private static Method getApiInstance;

    private static Method getApiUserMethod;

    private static Method getPlayerByNameMethod;

    private static Method getPlayersMethod;

    private static Method toPlayerMethod;

    private static Method getMemberOfMethod;

    private static Method getUuidMethod;

    private static Method enumValueOfMethod;

    /**
     * Class, method, plugin and constant names, addressed by fixed index; the index of each entry
     * is set by its position in the packed data, so reordering segments changes every lookup
     * below.
     */
    private static final String[] lookupNames;

    // The lookup names are packed as length-prefixed segments in two sources
    static {
        // Sized for 29 segments across both sources; every index used below is at most 28.
        String[] names = new String[29];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 13;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first
        // segment; for later segments the same increment steps past the length character.
        int offset = -1;
        boolean secondSource = false;
        while (true) {
            offset++;
            // With the first length of 13 the segment spans offsets 0 to 12, offset then becomes
            // 13, the character there is read as the next length, and the next pass starts that
            // segment at 14.
            names[count++] = decodeName(packed.substring(offset, offset + segmentLength));
            offset += segmentLength;
            if (offset < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            // The first time a source runs out the loop switches to the second source with an
            // initial length of 9; running out of the second source ends the loop.
            if (secondSource) {
                break;
            }
            secondSource = true;
            packed = "";
            packedLength = packed.length();
            segmentLength = 9;
            offset = -1;
        }
        lookupNames = names;
    }

    /**
     * Each character is XORed with one of seven key values chosen by its position modulo 7, so
     * positions 1 and 8 share a key.
     */
    private static String decodeName(String segment) {
        char[] chars = segment.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 22;
                    break;
                case 5:
                    mask = 86;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        // Interning returns the canonical String instance for the decoded name.
        return new String(chars).intern();
    }


    @Override
    boolean isAvailable(Set<ProtectionHook2> hooks) {
        if (
                Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[18])) {

            PluginDescriptionFile info = Bukkit.getServer().getPluginManager().getPlugin(lookupNames[18]).getDescription();
            // Only the start of the version string is compared, so any release sharing that prefix
            // is accepted.
            if (info.getVersion().startsWith(lookupNames[9])) {

                // Registration happens at most once, but true is returned whenever the plugin and
                // version match, whether or not the hook was already in the set.
                if (!hooks.contains(this)) {
                    hooks.add(this);
                }

                return true;
            }
        }

        return false;
    }


    /**
     * Resolves every reflective handle into the static fields used by the query methods; those
     * methods depend on this having run first, which is why each calls it.
     */
    static void loadReflection() {
        if (initialized) {
            return;
        }

        try {
            locationClass = Class.forName(lookupNames[13]);

            regionClass = Class.forName(lookupNames[12]);
            // The region lookup is static and is later invoked with a null receiver, taking the
            // Location directly.
            regionOfLocation = regionClass
                    .getMethod(lookupNames[22], Location.class);
            getChunk = regionClass.getMethod(lookupNames[0]);

            regionManagerClass = Class.forName(lookupNames[3]);
            getRegionManager = regionManagerClass
                    .getMethod(lookupNames[10]);
            getRegionAt = regionManagerClass.getMethod(lookupNames[17], regionClass);
            getRegionSetFor = regionManagerClass
                    .getMethod(lookupNames[8], locationClass);

            flagEnumClass = Class.forName(lookupNames[28]);
            roleClass = Class.forName(lookupNames[11]);

            flagClass = Class.forName(lookupNames[16]);
            getFlagMethod = flagClass.getMethod(lookupNames[14]);

            memberClass = Class.forName(lookupNames[15]);
            getRoleMethod = memberClass.getMethod(lookupNames[21], roleClass);
            getMembersMethod = memberClass.getMethod(lookupNames[7]);

            hasPermissionMethod = locationClass.getMethod(
                    lookupNames[25], flagClass, flagEnumClass);

            apiClass = Class.forName(lookupNames[5]);
            getApiInstance = apiClass.getMethod(lookupNames[1]);
            getApiUserMethod = apiClass.getMethod(lookupNames[19]);
            getPlayerByNameMethod = apiClass.getMethod(lookupNames[27], String.class);
            getPlayersMethod = locationClass.getMethod(lookupNames[20]);
            toPlayerMethod = memberClass.getMethod(lookupNames[4]);

            getMemberOfMethod = memberClass.getMethod(lookupNames[1], Object.class);
            getUuidMethod = memberClass.getMethod(lookupNames[6]);
            // Takes an enum class and a constant name, and is invoked statically to turn a name
            // from lookupNames into a constant of flagEnumClass.
            enumValueOfMethod = flagEnumClass.getMethod(lookupNames[26], Class.class, String.class);

        } catch (Exception e) {
            // initialized is still set below after a failure, so resolution is tried only once;
            // any field left null makes later invoke calls throw, and the callers catch that.
            e.printStackTrace();
        }

        initialized = true;
    }

    @Override
    String getPluginName() {
        return lookupNames[24];
    }

    @Override
    boolean isAllowed(Player player, Location location, int itemId, byte data) {
        // Placing and modifying share one rule, so both answers change together.
        return canModify(player, location, itemId, data);
    }

    @Override
    boolean canModify(Player player, Location location, int itemId, byte data) {
        loadReflection();

        try {
            // Converts the Location to a region key with the static lookup, fetches the manager,
            // then asks it for the region at that key.
            Object regionAtLocation = getRegionAt.invoke(getRegionManager.invoke(null), regionOfLocation
                    .invoke(null, location));
            // Unclaimed ground is open to everyone.
            if (regionAtLocation == null) {
                return true;
            }
            // The check combines the flag returned by the static getter with the role the player's
            // member record holds in this region.
            return (boolean) hasPermissionMethod.invoke(regionAtLocation, getFlagMethod.invoke(null), getRoleMethod.invoke(getMemberOfMethod.invoke(null, player), regionAtLocation));
        } catch (Exception e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
        }
        // Any reflective failure denies the action; the stack trace is printed only in debug mode.
        return false;
    }

    @Override
    boolean canAccess(Player player, Location location) {
        loadReflection();

        try {
            Object regionAtLocation = getRegionAt.invoke(getRegionManager.invoke(null), regionOfLocation
                    .invoke(null, location));
            return getApiUserMethod.invoke(getApiInstance.invoke(null)).equals(regionAtLocation);
        } catch (Exception | Error e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean withNeighbours) {
        loadReflection();

        List<Chunk> list = new ArrayList<>();

        try {
            Object region = getRegionAt.invoke(getRegionManager
                    .invoke(null), regionOfLocation.invoke(null,
                    location));
            // No region at the location yields an empty list rather than null.
            if (region == null) {
                return list;
            }
            Set<Object> regions = (Set<Object>) getRegionSetFor.invoke(getRegionManager
                    .invoke(null), region);

            // Adds one chunk per region in the returned set.
            for (Object reg : regions) {
                list.add((Chunk) getChunk.invoke(reg));
            }
        } catch (Exception | Error e) {
            // Unlike most query methods here, failures are printed whether or not debug is on.
            e.printStackTrace();
        }

        return list;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        loadReflection();

        List<UUID> ownerList = new ArrayList<>();

        try {
            Object regionAtLocation = getRegionAt.invoke(getRegionManager.invoke(null), regionOfLocation
                    .invoke(null, location));

            if (regionAtLocation == null) {
                return ownerList;
            }
            List<Object> regionMembers = (List<Object>) getPlayersMethod.invoke(regionAtLocation);

            // The owner constant is resolved by name on every call and compared with each member's
            // role in this region.
            Enum ownerEnum = (Enum) enumValueOfMethod.invoke(null, flagEnumClass, lookupNames[2]);

            for (int member = 0; member < regionMembers.size(); member++) {
                Object memberRegion = regionMembers.get(member);
                Enum memberRoleInRegion = (Enum) getRoleMethod.invoke(memberRegion, regionAtLocation);

                // Only members whose role equals that constant are added, so a region with no
                // matching member yields an empty list.
                if (memberRoleInRegion.equals(ownerEnum)) {
                    ownerList.add((UUID) getUuidMethod.invoke(memberRegion));
                }
            }
        } catch (Exception e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
        }

        return ownerList;
    }

    @Override
    List<UUID> getIdsByName(String playerName) {
        loadReflection();

        List<UUID> resultList = new ArrayList<>();

        try {

            // Looks up the user by name through the API singleton; an unknown name gives an empty
            // list.
            Object userByName = getPlayerByNameMethod.invoke(getApiInstance.invoke(null), playerName);
            if (userByName == null) {
                return resultList;
            }
            List<Object> members = (List<Object>) getPlayersMethod.invoke(userByName);

            // The role compared here is the constant named by lookupNames[23], not the entry used
            // in getOwnerIds.
            Enum ownerEnum = (Enum) enumValueOfMethod.invoke(null, flagEnumClass, lookupNames[23]);
            for (int member = 0; member < members.size(); member++) {
                Object memberRegion = members.get(member);
                Enum memberRole = (Enum) getRoleMethod.invoke(memberRegion, userByName);

                if (memberRole.equals(ownerEnum)) {
                    resultList.add((UUID) getUuidMethod.invoke(memberRegion));
                }
            }

        } catch (Exception e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
        }

        return resultList;
    }


    @Override
    List<UUID> getMemberIds(Location location) {
        loadReflection();

        List<UUID> nameList = new ArrayList<>();

        try {
            Object regionAtLocation = getRegionAt.invoke(getRegionManager.invoke(null), regionOfLocation
                    .invoke(null, location));

            if (regionAtLocation == null) {
                return nameList;
            }
            List<Object> regionMembers = (List<Object>) getPlayersMethod.invoke(regionAtLocation);

            // Every player returned for the region is added, with no role filter.
            for (Object member : regionMembers) {
                nameList.add((UUID) getUuidMethod.invoke(member));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nameList;
    }

    @Override
    List<UUID> getFriendIds(Player player) {
        loadReflection();

        List<UUID> friends = new ArrayList<>();

        try {
            // Goes from the player's member record to its member collection, then converts each
            // entry to a Bukkit Player to read the UUID.
            Object region = getMemberOfMethod.invoke(null, player);
            Object members = getMembersMethod.invoke(region);
            for (Object friend : (List<Object>) getPlayersMethod.invoke(members)) {
                Player friendPlayer = (Player) toPlayerMethod.invoke(friend);
                friends.add(friendPlayer.getUniqueId());
            }

        } catch (Exception e) {
            // Any failure returns the friends collected so far, without logging.
            return friends;
        }

        return friends;
    }

    @Override
    List<UUID> getPlayerIdsByName(String playerName) {
        loadReflection();

        List<UUID> nameList = new ArrayList<>();

        try {

            // Same name lookup as getIdsByName, but every returned player is added regardless of
            // role.
            Object userByName = getPlayerByNameMethod.invoke(getApiInstance.invoke(null), playerName);
            if (userByName == null) {
                return nameList;
            }
            List<Object> regionMembers = (List<Object>) getPlayersMethod.invoke(userByName);
            for (Object member : regionMembers) {
                nameList.add((UUID) getUuidMethod.invoke(member));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return nameList;
    }
}
