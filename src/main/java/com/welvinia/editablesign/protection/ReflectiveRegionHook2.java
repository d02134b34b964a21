package com.welvinia.editablesign.protection;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.core2.ReflectionRemapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

class ReflectiveRegionHook2 extends ProtectionHook2 {
    private static boolean initialized;
    private static Class flagEnumClass;
    private static Class protectionClass;
    private static Method canBuildMethod;
    private static Class locationClass;
    private static Method getWorldMethod;
    private static Method getBlockXMethod;
    private static Method getBlockZMethod;
    private static Constructor locationConstructor;
    private static Class managerClass;
    private static Method getRegionsByChunkMethod;
    private static Method getManagerMethod;
    private static Method getRegionMethod;
    private static Method getPluginMethod;
    private static Method getNameMethod;
    private static Class playerClass;
    private static Method getPlayerMethod;
    private static Class worldClass;
    private static Method getWorldObjectMethod;
    private static Class regionSetClass;
    private static Method containsMethod;
    private static Method getInstanceMethod;
    private static Method getPlayersInMethod;
    private static Class regionSetClassAlt;
    private static Method getSetMethod;
    private static Method getRegionsOfMethod;
    private static Method getMembersMethod;
    private static Method getPlayerFromMethod;
    private static Class managerClassAlt;
    private static Method getMethodByName;
    private static Method getIdsMethod;
    private static final String[] strings;

    @Override
    boolean registerIfEnabled(Set<ProtectionHook2> set) {
        int flag = ProtectionHook2.flowFlag;
        boolean res;
        try {
            res = Bukkit.getServer().getPluginManager().isPluginEnabled(strings[23]);
            if (flag != 0) {
                return res;
            }
            if (!res) {
                return false;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            res = set.contains(this);
            if (res || flag != 0) {
                return res;
            }
        } catch (IllegalStateException e) {
            throw e;
        }

        try {
            set.add(this);
        } catch (IllegalStateException e) {
            throw e;
        }

        return true;
    }

    static void initReflection() {
        int flag = ProtectionHook2.flowFlag;
        if (initialized) {
            return;
        }

        try {
            label126: {
                try {
                    flagEnumClass = Class.forName(strings[2]);
                } catch (ClassNotFoundException e) {
                    flagEnumClass = null;
                }

                protectionClass = Class.forName(strings[31]);
                Class cls = flagEnumClass;
                if (flag == 0) {
                    if (cls == null) {
                        canBuildMethod = protectionClass.getMethod(strings[32], Player.class, Location.class, String.class, Boolean.TYPE);
                        break label126;
                    }

                    cls = protectionClass;
                }

                canBuildMethod = cls.getMethod(strings[12], Player.class, Location.class, flagEnumClass, Boolean.TYPE);
            }

            playerClass = Class.forName(strings[34]);
            locationClass = Class.forName(strings[4]);
            getWorldMethod = locationClass.getMethod(strings[18]);
            getBlockXMethod = locationClass.getMethod(strings[0]);
            getBlockZMethod = locationClass.getMethod(strings[3]);
            locationConstructor = locationClass.getConstructor(Location.class);
            managerClass = Class.forName(strings[20]);
            getRegionsByChunkMethod = managerClass.getMethod(strings[30], playerClass);
            getManagerMethod = managerClass.getMethod(strings[9]);
            getRegionMethod = managerClass.getMethod(strings[22], locationClass);
            getPluginMethod = Class.forName(strings[19]).getMethod(strings[29]);
            regionSetClassAlt = Class.forName(strings[10]);
            getSetMethod = regionSetClassAlt.getMethod(strings[29]);
            getRegionsOfMethod = regionSetClassAlt.getMethod(strings[29], Object.class);
            getNameMethod = regionSetClassAlt.getMethod(strings[25]);
            worldClass = Class.forName(strings[1]);
            getWorldObjectMethod = worldClass.getMethod(strings[15]);
            regionSetClass = Class.forName(strings[28]);
            containsMethod = regionSetClass.getMethod(strings[29], Object.class);
            getInstanceMethod = regionSetClass.getMethod(strings[5]);
            getPlayersInMethod = regionSetClass.getMethod(strings[16], Player.class);
            getMembersMethod = playerClass.getMethod(strings[13]);
            getPlayerFromMethod = worldClass.getMethod(strings[26]);
            managerClassAlt = Class.forName(strings[7]);
            getMethodByName = managerClassAlt.getMethod(strings[14], Class.class, String.class);
            getPlayerMethod = playerClass.getMethod(strings[24]);
            getIdsMethod = playerClass.getMethod(strings[11], locationClass);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialized = true;
    }

    @Override
    String getPluginName() {
        return strings[8];
    }

    @Override
    boolean canEditAt(Player player, Location loc, int typeId, byte data) {
        return this.canBuildAt(player, loc, typeId, data);
    }

    @Override
    boolean canBuildAt(Player player, Location loc, int type, byte data) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        Object flagValue = strings[33];

        try {
            Object result = flagEnumClass;
            if (flag == 0) {
                if (flagEnumClass != null) {
                    Object[] constants = flagEnumClass.getEnumConstants();
                    Class[] noParams = new Class[0];
                    Method nameMethod = flagEnumClass.getMethod(ReflectionRemapper.remapMethodName(strings[27], flagEnumClass, noParams), noParams);
                    Object[] values = constants;
                    int count = constants.length;
                    int i = 0;

                    while (i < count) {
                        Object enumObj = values[i];

                        try {
                            if (((String) nameMethod.invoke(enumObj)).equalsIgnoreCase(strings[17])) {
                                flagValue = enumObj;
                                break;
                            }
                        } catch (Exception e) {
                            throw e;
                        }

                        ++i;
                    }
                }

                result = canBuildMethod.invoke((Object) null, player, loc, flagValue, false);
            }

            return (Boolean) result;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    boolean isInsideRegion(Player player, Location loc) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();

        try {
            Object lo = locationConstructor.newInstance(loc);
            Object rsmgr = getManagerMethod.invoke((Object) null);
            Object region = getRegionMethod.invoke(rsmgr, lo);
            Object regionName = getNameMethod.invoke(getSetMethod.invoke((Object) null));
            return region != null && region.equals(regionName);
        } catch (Exception | Error e) {
            boolean result;
            try {
                result = LogSettings.debug;
                if (flag != 0) {
                    return result;
                }

                if (!result) {
                    result = false;
                    return result;
                }

                e.printStackTrace();
                result = false;
            } catch (Exception e2) {
                throw e2;
            }

            return result;
        }
    }

    private static Chunk toChunk(Object region) throws IllegalStateException {
        int flag = ProtectionHook2.flowFlag;
        try {
            World world = (World) getWorldMethod.invoke(region);

            Integer x = ((Long) getBlockXMethod.invoke(region)).intValue();
            Integer z = x;
            try {
                if (flag == 0) {
                    if (z == null) {
                        throw new IllegalStateException(strings[6]);
                    }

                    z = ((Long) getBlockZMethod.invoke(region)).intValue();
                }

                if (z == null) {
                    throw new IllegalStateException(strings[21]);
                }
            } catch (Exception e) {
                throw e;
            }

            return world.getChunkAt(x, z);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    List<Chunk> getChunksAt(Location location, boolean load) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        List chunks = new ArrayList();

        try {
            Object lo = locationConstructor.newInstance(location);
            Object region = getRegionMethod.invoke(getManagerMethod.invoke((Object) null), lo);
            Iterator it = ((Set) getRegionsByChunkMethod.invoke(getManagerMethod.invoke((Object) null), region)).iterator();

            do {
                if (!it.hasNext()) {
                    break;
                }

                Object ry = it.next();
                Chunk chunk = toChunk(ry);

                try {
                    chunks.add(chunk);
                } catch (Exception e) {
                    throw e;
                }
            } while (flag == 0);
        } catch (Exception | Error e) {
            try {
                if (LogSettings.debug) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                throw e2;
            }
        }

        return chunks;
    }

    @Override
    List<UUID> getUuidsAt(Location location) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        List<UUID> uuids = new ArrayList();

        try {
            Object lo = locationConstructor.newInstance(location);
            Object rsmgr = getManagerMethod.invoke((Object) null);
            Object region = getRegionMethod.invoke(rsmgr, lo);
            Set ids = (Set) getIdsMethod.invoke(region, lo);
            Iterator it = ids.iterator();

            while (it.hasNext()) {
                String id = (String) it.next();

                try {
                    uuids.add(UUID.fromString(id));
                } catch (Exception e) {
                    throw e;
                }

                if (flag != 0) {
                    break;
                }
            }
        } catch (Exception | Error e) {
            try {
                if (LogSettings.debug) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                throw e2;
            }
        }

        return uuids;
    }

    @Override
    List<UUID> getOwnerUuidsByName(String regionName) {
        initReflection();
        List ownerUuids = new ArrayList();

        try {
            Object regionSets = getRegionsOfMethod.invoke((Object) null, regionName);
            Object owner = getPlayerMethod.invoke(regionSets);
            Player player = (Player) getPlayerFromMethod.invoke(owner);
            ownerUuids.add(player.getUniqueId());
        } catch (Exception | Error e) {
            try {
                if (LogSettings.debug) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                throw e2;
            }
        }

        return ownerUuids;
    }

    @Override
    List<UUID> getPlayerUuidsAt(Location location) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        List<UUID> uuids = new ArrayList();

        try {
            Object lo = locationConstructor.newInstance(location);
            Object rsmgr = getManagerMethod.invoke((Object) null);
            Object region = getRegionMethod.invoke(rsmgr, lo);
            Iterator it = ((Set) getMembersMethod.invoke(region)).iterator();

            while (it.hasNext()) {
                Object oplayer = it.next();
                Player player = (Player) getPlayerFromMethod.invoke(oplayer);

                try {
                    uuids.add(player.getUniqueId());
                } catch (Exception e) {
                    throw e;
                }

                if (flag != 0) {
                    break;
                }
            }
        } catch (Exception | Error e) {
            try {
                if (LogSettings.debug) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                throw e2;
            }
        }

        return uuids;
    }

    @Override
    List<UUID> getMemberUuids(Player player) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        List<UUID> uuids = new ArrayList();

        try {
            Object rsInt = getInstanceMethod.invoke((Object) null);
            Object regionSets = getPlayersInMethod.invoke(rsInt, player);
            Object region = getWorldObjectMethod.invoke(regionSets);
            Iterator it = ((Set) getMembersMethod.invoke(region)).iterator();

            while (it.hasNext()) {
                Object oplayer = it.next();
                Player playerObj = (Player) getPlayerFromMethod.invoke(oplayer);

                try {
                    uuids.add(playerObj.getUniqueId());
                } catch (Exception e) {
                    throw e;
                }

                if (flag != 0) {
                    break;
                }
            }

            return uuids;
        } catch (Exception e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
            return uuids;
        }
    }

    @Override
    List<UUID> getMemberUuidsByName(String name) {
        int flag = ProtectionHook2.flowFlag;
        initReflection();
        List uuids = new ArrayList();

        try {
            Object regionSets = getRegionsOfMethod.invoke((Object) null, name);
            Iterator it = ((Set) getMembersMethod.invoke(regionSets)).iterator();

            while (it.hasNext()) {
                Object oplayer = it.next();
                Player playerObj = (Player) getPlayerFromMethod.invoke(oplayer);

                try {
                    uuids.add(playerObj.getUniqueId());
                } catch (Exception e) {
                    throw e;
                }

                if (flag != 0) {
                    break;
                }
            }

            return uuids;
        } catch (Exception e) {
            if (LogSettings.debug) {
                e.printStackTrace();
            }
            return uuids;
        }
    }

    static {
        // Decodes the string table used by the reflective lookups.
        String[] literals = new String[35];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0004';
        int offset = -1;

        label61:
        while (true) {
            offset++;
            String part = data.substring(offset, offset + partLength);
            int nextIndex = -1;

            while (true) {
                int index = nextIndex;
                char[] chars = part.toCharArray();
                int charCount = chars.length;
                int pos = 0;
                int limit = charCount;
                char[] buffer = chars;
                int ready = charCount <= 1 ? 0 : 1;

                while (true) {
                    if (ready != 0) {
                        if (limit <= pos) {
                            String s = new String(buffer).intern();
                            switch (index) {
                                case 0:
                                    literals[count++] = s;
                                    if ((offset += partLength) < dataLength) {
                                        partLength = data.charAt(offset);
                                        break;
                                    }

                                    strings = literals;
                                    initialized = false;
                                    break label61;
                                default:
                                    literals[count++] = s;
                                    if ((offset += partLength) < dataLength) {
                                        partLength = data.charAt(offset);
                                        continue label61;
                                    }

                                    data = "";
                                    dataLength = "".length();
                                    partLength = '\u0005';
                                    offset = -1;
                                    break;
                            }

                            offset++;
                            part = data.substring(offset, offset + partLength);
                            nextIndex = 0;
                            break;
                        }

                        ready = 0;
                        continue;
                    }

                    char[] target = buffer;
                    int at = pos;
                    while (true) {
                        char ch = target[at];
                        int key;
                        switch (pos % 7) {
                            case 0:
                                key = 98;
                                break;
                            case 1:
                                key = 83;
                                break;
                            case 2:
                                key = 11;
                                break;
                            case 3:
                                key = 27;
                                break;
                            case 4:
                                key = 92;
                                break;
                            case 5:
                                key = 116;
                                break;
                            default:
                                key = 17;
                                break;
                        }

                        target[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            ready = 1;
                            break;
                        }

                        target = buffer;
                        at = limit;
                    }
                }
            }
        }
    }
}
