package com.welvinia.editablesign.protection;

import com.welvinia.editablesign.core.LogSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

class ReflectiveTrustGuard extends ProtectionHook2 {
  private static Method membersMethod;
  private static Method ownersMethod;
  private static Method groupMethod;
  private static Method locateMethod;

  private static final String[] lookupNames;

  static {
    String[] lookups_ = new String[8];
    int cycle_ = 0;
    // two packed blocks of masked entries, each entry followed by the next entry's length
    String string_ = "";
    int lengthOf_ = ""
        .length();
    char j = '\u0005';
    boolean lastBlock = false;
    int i = -1;

    while (true) {
      i++;
      char[] tchar = string_.substring(i, i + j).toCharArray();
      int n = 0;
      do {
        int mask;
        switch (n % 7) {
          case 0:
            mask = 122;
            break;
          case 1:
            mask = 92;
            break;
          case 2:
            mask = 16;
            break;
          case 3:
            mask = 31;
            break;
          case 4:
            mask = 90;
            break;
          case 5:
            mask = 96;
            break;
          default:
            mask = 51;
            break;
        }
        tchar[n] = (char) (tchar[n] ^ mask);
        n++;
      } while (n < tchar.length);
      lookups_[cycle_++] = new String(tchar).intern();

      i += j;
      if (i < lengthOf_) {
        j = string_.charAt(i);
      } else if (!lastBlock) {
        lastBlock = true;
        string_ = "";
        lengthOf_ = ""
            .length();
        j = '\r';
        i = -1;
      } else {
        break;
      }
    }
    lookupNames = lookups_;

    initialized = false;
  }

  private static boolean initialized;

  @Override
  boolean registerIfEnabled(Set<ProtectionHook2> activeHooks) {
    Server server = Bukkit.getServer();
    PluginManager pm = server.getPluginManager();
    if (!pm.isPluginEnabled(lookupNames[4])) {
      return false;
    }

    if (activeHooks.contains(this)) {
      return true;
    }

    activeHooks.add(this);
    return true;
  }

  private static void initReflection() {
    if (initialized) {
      return;
    }
    try {
      Class<?> main = Class.forName(lookupNames[7]);
      locateMethod = main.getMethod(lookupNames[5], Location.class);

      Class<?> db = Class.forName(lookupNames[3]);
      ownersMethod = db.getMethod(lookupNames[6]);
      membersMethod = db.getMethod(lookupNames[2]);
      groupMethod = db.getMethod(lookupNames[1]);


    } catch (Exception e) {
      if (LogSettings.debug) e.printStackTrace();
    }
    initialized = true;
  }

  @Override
  String getHookName() {
    return lookupNames[0];
  }

  @Override
  boolean canBuildAt(Player player, Location loc, int x, byte z) {
    return isMemberAt(player, loc, x, z);
  }

  @Override
  boolean isMemberAt(Player player, Location loc, int x, byte z) {
    return isTrustedAt(player, loc);
  }

  @Override
  boolean isTrustedAt(Player player, Location loc) {
    initReflection();
    List<UUID> members = getMemberIds(loc);
    return members.contains(player.getUniqueId());
  }

  @Override
  List<Chunk> getChunks(Location loc, boolean all) {
    List<Chunk> chunks = new ArrayList<>();
    chunks.add(loc.getChunk());
    return chunks;
  }

  @Override
  List<UUID> getOwners(Location loc) {
    initReflection();
    List<UUID> owners = new ArrayList<>();
    try {
      Object rg = locateMethod.invoke(null, loc);
      if (rg != null) {
        UUID[] list = (UUID[]) ownersMethod.invoke(rg);
        owners = Arrays.asList(list);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return owners;
  }

  @Override
  List<UUID> listUuidsNamed(String pattern) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMemberIds(Location loc) {
    initReflection();
    List<UUID> members = new ArrayList<>();
    try {
      Object rg = locateMethod.invoke(null, loc);
      if (rg != null) {
        UUID[] list = (UUID[]) membersMethod.invoke(rg);
        members = Arrays.asList(list);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return members;
  }

  @Override
  List<UUID> getTrustedPlayers(Player player) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> listUuidsGrouped(String pattern) {
    return new ArrayList<>();
  }
}
