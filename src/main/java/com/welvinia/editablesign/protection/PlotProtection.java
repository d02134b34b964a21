package com.welvinia.editablesign.protection;

import com.plotsquared.bukkit.util.BukkitUtil;
import com.plotsquared.core.plot.Plot;
import com.plotsquared.core.plot.PlotArea;
import com.welvinia.editablesign.lib.core.plugin.PluginUtil;
import com.welvinia.editablesign.core2.ReflectionRemapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

class PlotProtection extends ProtectionHook2 {

    private Method nativeLocationMethod;
    private Method legacyLocationMethod;

    @Override
    String getPluginName() {
        return lookupStrings[5];
    }

    @Override
    boolean isAvailable(Set<ProtectionHook2> availableHooks) {
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[4])) {
            Plugin plugin = Bukkit.getServer().getPluginManager().getPlugin(lookupStrings[5]);
            if (PluginUtil.check(plugin, lookupStrings[6], false)) {
                if (!availableHooks.contains(this)) {
                    initMethods();
                    availableHooks.add(this);
                }
                return true;
            }
        }
        return false;
    }

    private void initMethods() {
        try {
            Class<?> cls = Class.forName(lookupStrings[3]);

            String location_name = lookupStrings[1];
            Class<?>[] type_args = new Class<?>[]{Location.class};
            location_name = ReflectionRemapper.remapMethodName(location_name, cls, type_args);
            this.nativeLocationMethod = cls.getMethod(location_name, type_args);
        } catch (Throwable ignore) {
            this.nativeLocationMethod = null;
        }

        try {
            String plotapi_str = lookupStrings[0];
            Class<?> cls = Class.forName(plotapi_str);
            Method legacyLocationMethod = cls.getMethod(lookupStrings[2], new Class<?>[]{Location.class});
            this.legacyLocationMethod = legacyLocationMethod;
        } catch (Throwable ignore) {
            this.legacyLocationMethod = null;
        }
    }

    private com.plotsquared.core.location.Location toPlotLocation(Location bukkitLocation) {
        try {
            if (this.nativeLocationMethod != null) {
                return (com.plotsquared.core.location.Location) this.nativeLocationMethod.invoke(null, bukkitLocation);
            } else {
                return BukkitUtil.getLocation(bukkitLocation);
            }
        } catch (Throwable ignore) {
            return null;
        }
    }

    private boolean hasPlotArea(Location blockLocation) {
        try {
            com.plotsquared.core.location.Location location = toPlotLocation(blockLocation);
            if (location == null) {
                return false;
            }
            PlotArea area = location.getPlotArea();
            return area != null;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isPlayerInPlot(Player player) {
        return isInPlot(player.getLocation());
    }

    private boolean isInPlot(Location blockLocation) {
        com.plotsquared.core.location.Location location = toPlotLocation(blockLocation);
        if (location == null) {
            return false;
        }
        PlotArea area = location.getPlotArea();
        if (area == null)
            return false;
        Plot plot = area.getPlot(location);
        return plot != null;
    }

    @Override
    boolean canBuildAt(Player player, Location blockLocation, int blockType, byte parameters) {
        return canBuild(player, blockLocation, blockType, parameters);
    }

    @Override
    boolean canBuild(Player player, Location blockLocation, int blockType, byte parameters) {
        hasPlotArea(blockLocation);
        isPlayerInPlot(player);
        isAddedToPlot(player, blockLocation);
        return hasPlotArea(blockLocation) ? isInPlot(blockLocation) && isAddedToPlot(player, blockLocation) : true;
    }

    @Override
    boolean isAddedToPlot(Player player, Location blockLocation) {
        com.plotsquared.core.location.Location location = toPlotLocation(blockLocation);
        if (location == null) {
            return false;
        }
        PlotArea area = location.getPlotArea();
        if (area == null)
            return false;
        Plot plot = area.getPlot(location);
        if (plot == null)
            return false;
        return plot.isAdded(player.getUniqueId());
    }

    @Override
    int getPermissionLevel(UUID playerUuid, Location blockLocation) {
        return 0;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean flag) {
        List<Chunk> builder = new ArrayList<>();

        com.plotsquared.core.location.Location plotLocation = toPlotLocation(location);
        if (plotLocation == null)
            return builder;
        PlotArea area = plotLocation.getPlotArea();
        if (area == null)
            return builder;
        Plot plot = area.getPlot(plotLocation);
        if (plot == null)
            return builder;
        final Set<Plot> plots = plot.getConnectedPlots();
        for (Plot connectedPlot : plots) {
            com.plotsquared.core.location.Location bottom = connectedPlot.getBottomAbs();
            com.plotsquared.core.location.Location top = connectedPlot.getTopAbs();
            int bx = bottom.getX() >> 4;
            int tx = top.getX() >> 4;
            int bz = bottom.getZ() >> 4;
            int tz = top.getZ() >> 4;
            final World world = location.getWorld();
            for (int x = bx; x <= tx; x++) {
                for (int z = bz; z <= tz; z++) {
                    if (!flag || world.isChunkLoaded(x, z)) {
                        builder.add(world.getChunkAt(x, z));
                    }
                }
            }
        }
        return builder;
    }

    @Override
    List<UUID> getOwners(Location location) {
        List<UUID> list = new ArrayList<>();
        com.plotsquared.core.location.Location plotLocation = toPlotLocation(location);
        if (plotLocation == null)
            return list;
        PlotArea area = plotLocation.getPlotArea();
        if (area == null)
            return list;
        Plot plot = area.getPlot(plotLocation);
        if (plot == null)
            return list;

        Set<UUID> owners = plot.getOwners();

        for (UUID uuid : owners) {
            list.add(uuid);
        }
        return list;
    }

    @Override
    List<UUID> getNamedPlayers(String playerName) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembers(Location location) {
        List<UUID> trustedList = new ArrayList<>();
        com.plotsquared.core.location.Location plotLocation = toPlotLocation(location);
        if (plotLocation == null)
            return trustedList;
        PlotArea area = plotLocation.getPlotArea();
        if (area == null)
            return trustedList;
        Plot plot = area.getPlot(plotLocation);
        if (plot == null)
            return trustedList;

        HashSet<UUID> trusted = plot.getMembers();
        for (UUID uuid : trusted) {
            trustedList.add(uuid);
        }
        return trustedList;
    }

    @Override
    List<UUID> getTrustedPlayers(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getUuidsByName(String playerName) {
        return null;
    }


    static private final String[] lookupStrings;

    // Decodes the string table: two sources, each split into length-prefixed parts XORed with a 7-char key.
    static {
        String[] decoded = new String[7];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char partLength = '&';
        int index = -1;
        boolean lastSource = false;
        while (true) {
            String part = source.substring(++index, index + partLength);
            char[] chars = part.toCharArray();
            int i = 0;
            do {
                switch (i % 7) {
                    case 0:
                        chars[i] ^= (char) (86);
                        break;
                    case 1:
                        chars[i] ^= (char) (99);
                        break;
                    case 2:
                        chars[i] ^= (char) (26);
                        break;
                    case 3:
                        chars[i] ^= (char) (18);
                        break;
                    case 4:
                        chars[i] ^= (char) (6);
                        break;
                    case 5:
                        chars[i] ^= (char) (105);
                        break;
                    default:
                        chars[i] ^= (char) (19);
                        break;
                }
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += partLength) < sourceLength) {
                partLength = source.charAt(index);
                continue;
            }
            if (lastSource) {
                break;
            }
            source = "";
            sourceLength = "".length();
            partLength = '\u000b';
            index = -1;
            lastSource = true;
        }
        lookupStrings = decoded;
    }
}
