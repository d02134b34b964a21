package com.welvinia.editablesign.protection;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.reflect.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

class ReflectiveSignGuard extends ProtectionHook2 {

    private static boolean initialized; // Skips the reflective lookups once set

    // Used to reach the world object
    private static Method getServerMethod;
    private static Method getWorldMethod;

    private static Class apiClass;
    private static Method getRegionsMethod;
    private static Method getBlockCheckMethod;
    private static Method checkEditMethod;
    private static Method getPlayerMethod;
    private static Method getPluginMethod;

    private static Object enabledPluginInstance;
    private static Object signEditorInstance;
    private static Object regionInstance;

    private static Object guardInstance;
    private static Method canBreakMethod;
    private static Method canPlaceMethod;
    private static Method getSignsMethod;
    private static Method getBlockMethod;

    private static final String[] lookupNames;


    static {
        // Splits the packed strings into length-prefixed chunks and unmasks each one
        String[] names = new String[23];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int offset = -1;
        boolean lastBlock = false;

        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 22;
                        break;
                    case 5:
                        mask = 102;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            names[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }

            if (lastBlock) {
                break;
            }

            packed = "";
            packedLength = "".length();
            chunkLength = '\u000b';
            offset = -1;
            lastBlock = true;
        }

        lookupNames = names;
        initialized = false;

    }

    private static void initReflection() {
        try {
            if (initialized) {
                return;
            }

            Class serverClass = Class.forName(lookupNames[17]);
            getServerMethod = serverClass.getMethod(lookupNames[2]);
            getWorldMethod = serverClass.getMethod(lookupNames[22]);

            apiClass = Class.forName(lookupNames[20]);
            Class flagClass = Class.forName(lookupNames[10]);
            Method enumGetNameMethod = flagClass.getMethod(lookupNames[16]);
            getRegionsMethod = apiClass.getMethod(lookupNames[12], Location.class, flagClass);
            getBlockCheckMethod = apiClass.getMethod(lookupNames[15], Block.class);
            Class blockClass = Class.forName(lookupNames[3]);
            checkEditMethod = apiClass.getMethod(lookupNames[7], blockClass, String.class);
            getPlayerMethod = apiClass.getDeclaredMethod(lookupNames[1], Player.class, flagClass);
            getPluginMethod = apiClass.getDeclaredMethod(lookupNames[19], String.class, flagClass);

            enabledPluginInstance = null;
            signEditorInstance = null;
            regionInstance = null;

            for (Object type : flagClass.getEnumConstants()) {

                if (((String) enumGetNameMethod.invoke(type)).equalsIgnoreCase(lookupNames[21])) {
                    enabledPluginInstance = type;
                    continue;
                }

                if (((String) enumGetNameMethod.invoke(type)).equalsIgnoreCase(lookupNames[0])) {
                    signEditorInstance = type;
                    continue;
                }

                if (((String) enumGetNameMethod.invoke(type)).equalsIgnoreCase(lookupNames[4])) {
                    regionInstance = type;
                }

            }

            Class signGuardClass = Class.forName(lookupNames[6]);

            guardInstance = ReflectionHelper.invokeStatic(serverClass, lookupNames[11], new Object[0]);


            canBreakMethod = signGuardClass.getDeclaredMethod(lookupNames[14], Player.class, Location.class);
            canPlaceMethod = signGuardClass.getDeclaredMethod(lookupNames[8], Player.class, Location.class);
            getSignsMethod = signGuardClass.getDeclaredMethod(lookupNames[9], Player.class, flagClass);
            getBlockMethod = blockClass.getDeclaredMethod(lookupNames[5]);

        } catch (Throwable ex) {
            // Lookup failed; the fields keep whatever was set so far
        }
    }

    @Override
    String getPluginName() {
        return lookupNames[13];
    }

    @Override
    boolean registerOnce(Set<ProtectionHook2> registered) {

        if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[18])) {

            if (!registered.contains(this)) {
                registered.add(this);
            }

            return true;
        } else {
            return false;
        }

    }

    @Override
    boolean canPlaceSign(Player player, Location location, int x, byte data) {

        initReflection();

        try {
            return (Boolean) canPlaceMethod.invoke(guardInstance, player, location);
        } catch (Throwable ex) {
            if (LogSettings.debug) ex.printStackTrace();
            return true;
        }

    }

    @Override
    boolean canBreakSign(Player player, Location location, int x, byte data) {

        initReflection();

        try {
            return (Boolean) canBreakMethod.invoke(guardInstance, player, location);
        } catch (Throwable ex) {
            if (LogSettings.debug) ex.printStackTrace();
            return true;
        }

    }

    @Override
    boolean canEditSign(Player player, Location location) {

        initReflection();

        boolean allow = true; // Allowed unless a region denies it

        try {

            if (regionInstance != null) {

                String playerString = player.getName();

                Object server = getServerMethod.invoke(null);
                Object world = getWorldMethod.invoke(server);

                for (Object region : (List) getRegionsMethod.invoke(world, location, regionInstance)) {

                    if (allow) {
                        allow = (Boolean) checkEditMethod.invoke(world, region, playerString);
                    } else {
                        allow = false;
                    }

                }
            }

        } catch (Exception | Error ex) {
            if (LogSettings.debug) ex.printStackTrace();
        }

        return allow;
    }

    @Override
    List<Chunk> getAffectedChunks(Location location, boolean only1) {
        List<Chunk> chunks = new ArrayList<>();

        chunks.add(location.getChunk());

        return chunks;
    }

    @Override
    List<UUID> getAffectedUuidsAt(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getAffectedUuidsByName(String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getAffectedUuidsByLocation(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getAffectedUuidsByPlayer(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getAffectedUuidsByWorld(String worldName) {
        return new ArrayList<>();
    }

    public static boolean isSignBlock(Block block) {

        initReflection();

        try {
            Object server = getServerMethod.invoke(null);
            Object world = getWorldMethod.invoke(server);
            return (Boolean) getBlockCheckMethod.invoke(world, block);

        } catch (Throwable ex) {
            if (LogSettings.debug) ex.printStackTrace();
        }

        return false;
    }
}
