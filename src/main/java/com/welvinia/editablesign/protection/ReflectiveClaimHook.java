package com.welvinia.editablesign.protection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import com.welvinia.editablesign.core.Settings;

class ReflectiveClaimHook extends ProtectionHook2 {

    private static boolean reflectionReady = false;

    private static Class apiClass = null;
    private static Method getApiInstance = null;
    private static Method getManager = null;

    private static Class managerClass = null;
    private static Method getClaimsMap = null;
    private static Method getClaimAtLocation = null;

    private static Class claimsClass = null;
    private static Method getClaimMap = null;
    private static Method getOwnerSet = null;

    private static Class regionClass = null;
    private static Method getRegionOfClaim = null;

    private static Class claimClass = null;
    private static Method getClaimSet = null;
    private static Method getPlayerClaimSet = null;
    private static Method getClaimService = null;
    private static Method getClaimByName = null;

    private static Class playerApiClass = null;
    private static Method getOfflineClaimOwner = null;
    private static Method getPlayerClaim = null;

    private static Class playerClass = null;
    private static Class chunkClass = null;
    private static Class locationClass = null;
    private static Method getChunkOfClaim = null;

    private static Field claimsField = null;
    private static Object claimsValue = null;
    private static Method getClaimChunks = null;
    private static Constructor locationConstructor = null;

    private static Class memberClass = null;
    private static Method getNameMethod = null;
    private static Method getMemberMethod = null;

    private static void initReflection() {
        if (reflectionReady) {
            return;
        }

        try {
            apiClass = Class.forName(strings[28]);
            getApiInstance = apiClass.getMethod(strings[5]);
            getManager = apiClass.getMethod(strings[1]);

            managerClass = Class.forName(strings[3]);
            getClaimsMap = managerClass.getMethod(strings[2]);
            getClaimAtLocation = managerClass.getMethod(strings[12]);

            claimsClass = Class.forName(strings[29]);
            getClaimMap = claimsClass.getMethod(strings[8]);
            getOwnerSet = claimsClass.getMethod(strings[17]);

            regionClass = Class.forName(strings[30]);
            getRegionOfClaim = regionClass.getMethod(strings[15]);

            claimClass = Class.forName(strings[4]);
            getClaimSet = claimClass.getMethod(strings[20]);
            getPlayerClaimSet = claimClass.getMethod(strings[7]);
            getClaimService = claimClass.getMethod(strings[6]);
            getClaimByName = Class.forName(strings[27]).getMethod(strings[11], String.class);

            playerApiClass = Class.forName(strings[13]);
            getOfflineClaimOwner = playerApiClass.getMethod(strings[16], OfflinePlayer.class);
            getPlayerClaim = playerApiClass.getMethod(strings[26], Player.class);

            playerClass = Class.forName(strings[14]);
            chunkClass = Class.forName(strings[18]);
            locationClass = Class.forName(strings[22]);
            getChunkOfClaim = locationClass.getMethod(strings[25]);

            claimsField = playerClass.getField(strings[19]);
            claimsValue = claimsField.get(null);
            getClaimChunks = playerClass.getMethod(strings[9], locationClass);
            locationConstructor = locationClass.getConstructor(Chunk.class);

            memberClass = Class.forName(strings[21]);
            getNameMethod = memberClass.getMethod(strings[10]);
            getMemberMethod = memberClass.getMethod(strings[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        reflectionReady = true;
    }

    @Override
    String getHookName() {
        return strings[24];
    }

    @Override
    boolean registerOnce(final Set<ProtectionHook2> hooks) {
        final boolean res = Bukkit.getServer().getPluginManager().isPluginEnabled(strings[23]);
        if (!res) {
            return false;
        }

        if (!hooks.contains(this)) {
            hooks.add(this);
        }

        return true;
    }

    @Override
    boolean checkPermission(final Player player, final Location location, final int blockType, final byte data) {
        return checkPermissionDetailed(player, location, blockType, data);
    }

    @Override
    boolean checkPermissionDetailed(final Player player, final Location location, final int blockType,
            final byte data) {
        final boolean ok;

        initReflection();

        try {
            final Object api = getApiInstance.invoke(null);
            final Object claimSet = getClaimSet.invoke(getManager.invoke(api));
            final Object chunk = locationConstructor.newInstance(location.getChunk());
            final Object id = getClaimChunks.invoke(claimSet, chunk);
            final String owner = id == null ? null : (String) getNameMethod.invoke(id);

            ok = owner == null ? true : player.getName().equals(owner);
        } catch (Exception | Error ex) {
            if (Settings.debug) {
                ex.printStackTrace();
            }

            return false;
        }

        return ok;
    }

    @Override
    boolean canAccess(final Player player, final Location location) {
        initReflection();

        try {
            final List<UUID> members = getMemberIds(location);

            return members.contains(player.getUniqueId());
        } catch (Exception | Error ex) {
            ex.printStackTrace();

            return false;
        }
    }

    @Override
    List<Chunk> getChunksAt(final Location location, final boolean foreignOnly) {
        final List<Chunk> list = new ArrayList<>();

        initReflection();

        try {
            if (claimsValue == null) {
                return list;
            }

            final Object api = getApiInstance.invoke(null);
            final Object manager = getManager.invoke(api);
            final Object claimSet = getClaimSet.invoke(manager);
            final Object chunk = locationConstructor.newInstance(location.getChunk());
            final Object id = getClaimChunks.invoke(claimSet, chunk);
            final String owner = (String) getNameMethod.invoke(id);

            if (owner != null) {
                for (final Object v : ((Map) claimsValue).values()) {
                    final String owner1 = (String) getNameMethod.invoke(v);

                    if (owner.equals(owner1)) {
                        list.add((Chunk) getChunkOfClaim.invoke(getMemberMethod.invoke(v)));
                    }
                }
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return list;
    }

    @Override
    List<UUID> getOwnerIds(final Location location) {
        final List<UUID> list = new ArrayList<>();

        initReflection();

        try {
            final Object api = getApiInstance.invoke(null);
            final Object claimSet = getClaimSet.invoke(getManager.invoke(api));
            final Object chunk = locationConstructor.newInstance(location.getChunk());
            final Object id = getClaimChunks.invoke(claimSet, chunk);
            final String owner = (String) getNameMethod.invoke(id);

            if (owner == null) {
                return list;
            }

            list.add(Bukkit.getOfflinePlayer(owner).getUniqueId());
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return list;
    }

    @Override
    List<UUID> getOwnerIdsByName(String found1) {
        List<UUID> result = new ArrayList<>();

        initReflection();

        try {
            final Object projectApi = getApiInstance.invoke(null);
            getClaimSet.invoke(getManager.invoke(projectApi));
            final Object claimService = getClaimService.invoke(null);
            final Object claim = getClaimByName.invoke(claimService, found1);
            final Location where = (Location) getClaimAtLocation.invoke(claim);
            result = getOwnerIds(where);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    List<UUID> getMemberIds(final Location location) {
        List<UUID> result1 = new ArrayList<>();

        initReflection();

        try {
            final Object api = getApiInstance.invoke(null);
            final Object manager = getManager.invoke(api);
            final Object claimSet = getClaimSet.invoke(manager);
            final Object chunk = locationConstructor.newInstance(location.getChunk());
            final Object id = chunk == null ? null : getClaimChunks.invoke(claimSet, chunk);
            final Object owner = id == null ? null : getNameMethod.invoke(id);

            if (owner == null) {
                return result1;
            }

            final OfflinePlayer ownerPlayer = Bukkit.getOfflinePlayer((String) owner);
            final Object offlineClaimOwner =
                    getOfflineClaimOwner.invoke(getPlayerClaimSet.invoke(manager), ownerPlayer);
            final Object claim = getRegionOfClaim.invoke(offlineClaimOwner);
            final Object claimMap = getOwnerSet.invoke(claim);

            if (claimMap == null) {
                return result1;
            }

            final Object mapValue = getClaimsMap.invoke(claimMap);

            return (List<UUID>) mapValue;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return result1;
    }

    @Override
    List<UUID> getPlayerClaimIds(final Player player) {
        List<UUID> result1 = new ArrayList<>();

        initReflection();

        try {
            final Object api = getApiInstance.invoke(null);
            final Object manager = getManager.invoke(api);
            final Object claimSet = getPlayerClaimSet.invoke(manager);
            final Object claim = getPlayerClaim.invoke(claimSet, player);
            final Object claimMap = getOwnerSet.invoke(claim);

            if (claimMap == null) {
                return result1;
            }

            final Object mapValue = getClaimsMap.invoke(claimMap);
            result1 = (List<UUID>) mapValue;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return result1;
    }

    @Override
    List<UUID> getMemberIdsByName(final String claimType) {
        List<UUID> result1 = new ArrayList<>();

        initReflection();

        try {
            final Object api = getApiInstance.invoke(null);
            getClaimSet.invoke(getManager.invoke(api));
            final Object claimService = getClaimService.invoke(null);
            final Object claim = getClaimByName.invoke(claimService, claimType);

            if (claim == null) {
                return result1;
            }

            final Object mapValue = getClaimsMap.invoke(claim);
            result1 = (List<UUID>) mapValue;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

        return result1;
    }

    private final static String[] strings;

    static {
        // Decodes the string table: two packed parts of length-prefixed segments,
        // each segment XOR-ed with a repeating seven-value key.
        final String[] s = new String[31];
        int count = 0;
        String packed = "";
        int length = packed.length();
        int segmentLength = '\u0006';
        int position = -1;
        boolean lastPart = false;

        while (true) {
            ++position;
            final char[] chars = packed.substring(position, position + segmentLength).toCharArray();

            for (int k = 0; k < chars.length; k++) {
                final int mask;
                switch (k % 7) {
                    case 0:
                        mask = 33;
                        break;
                    case 1:
                        mask = 112;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 104;
                        break;
                }
                chars[k] ^= mask;
            }

            s[count++] = new String(chars).intern();
            position += segmentLength;

            if (position < length) {
                segmentLength = packed.charAt(position);
                continue;
            }

            if (lastPart) {
                break;
            }

            packed = "";
            length = packed.length();
            segmentLength = '+';
            position = -1;
            lastPart = true;
        }

        strings = s;
        reflectionReady = false;
    }
}
