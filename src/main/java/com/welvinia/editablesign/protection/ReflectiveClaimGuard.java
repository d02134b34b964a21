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
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

class ReflectiveClaimGuard extends ProtectionHook2 {
  private static Object api;
  private static Method uuidMethod;
  private static Method checkMethod;
  private static Method locateMethod;
  private static Method trustMethod;

  private static final String[] lookupNames;

  static {
    String[] lookups_ = new String[18];
    int cycle_ = 0;
    // two packed blocks of masked entries, each entry followed by the next entry's length
    String string_ = "";
    int lengthOf_ = ""
        .length();
    char j = '\u000e';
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
            mask = 97;
            break;
          case 1:
            mask = 16;
            break;
          case 2:
            mask = 89;
            break;
          case 3:
            mask = 34;
            break;
          case 4:
            mask = 21;
            break;
          case 5:
            mask = 72;
            break;
          default:
            mask = 52;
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
        j = '2';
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
    if (!pm.isPluginEnabled(lookupNames[15])) {
      return false;
    }

    initReflection();
    if (locateMethod == null) {
      return false;
    }
    if (!activeHooks.contains(this)) {
      activeHooks.add(this);
    }
    return true;
  }

  private static void initReflection() {
    if (initialized) {
      return;
    }
    try {
      Class<?> apiClass = Class.forName(lookupNames[16]);
      api = ReflectionHelper.invokeStatic(apiClass, lookupNames[12], new Object[0]);
      locateMethod = apiClass.getMethod(lookupNames[2], Location.class);

      Class<?> trustedClass = Class.forName(lookupNames[17]);
      Class<?> bukkitPlayer = Class.forName(lookupNames[1]);
      uuidMethod = ReflectionHelper.getMethod(bukkitPlayer, lookupNames[9], UUID.class);
      trustMethod = ReflectionHelper.getMethod(bukkitPlayer, lookupNames[7]);
      checkMethod = ReflectionHelper.getMethod(trustedClass, lookupNames[0], bukkitPlayer);

    } catch (Exception e) {
      if (LogSettings.debug) e.printStackTrace();
    }
    initialized = true;
  }

  @Override
  String getHookName() {
    return lookupNames[10];
  }

  @Override
  boolean canBuildAt(Player player, Location loc, int x, byte z) {
    initReflection();

    boolean result = true;
    try {
      Object claim = locateMethod.invoke(api, loc);
      Object bukkitPlayer = uuidMethod.invoke(null, player.getUniqueId());
      result = (Boolean) ReflectionHelper.getFieldValue(checkMethod.invoke(claim, bukkitPlayer),
                                                        lookupNames[14]);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return result;
  }

  @Override
  boolean isMemberAt(Player player, Location loc, int x, byte z) {
    initReflection();

    boolean result = true;
    try {
      Object claim = locateMethod.invoke(api, loc);
      Object bukkitPlayer = uuidMethod.invoke(null, player.getUniqueId());
      int playerOwner = (Integer) ReflectionHelper.getFieldValue(bukkitPlayer,
                                                                 lookupNames[11]);
      int claimOwner = (Integer) ReflectionHelper.getFieldValue(claim,
                                                                lookupNames[8]);
      result = playerOwner == claimOwner;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return result;
  }

  @Override
  boolean isTrustedAt(Player player, Location loc) {
    initReflection();

    boolean result = true;
    try {
      Object claim = locateMethod.invoke(api, loc);
      Object bukkitPlayer = uuidMethod.invoke(null, player.getUniqueId());
      int playerId = (Integer) ReflectionHelper.getFieldValue(bukkitPlayer,
                                                              lookupNames[5]);
      int claimId = (Integer) ReflectionHelper.getFieldValue(claim,
                                                             lookupNames[13]);
      result = playerId == claimId;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return result;
  }

  @Override
  int getRank(UUID uuid, Location loc) {
    initReflection();
    return 0;
  }

  @Override
  List<Chunk> getChunks(Location loc, boolean all) {
    initReflection();

    List<Chunk> chunks = new ArrayList<>();
    chunks.add(loc.getChunk());
    return chunks;
  }

  @Override
  List<UUID> getOwners(Location loc) {
    initReflection();

    List<UUID> owners = new ArrayList<>();
    try {
      Object claim = locateMethod.invoke(api, loc);
      String owner = (String) ReflectionHelper.getFieldValue(claim, lookupNames[3]);
      owners.add(UUID.fromString(owner));
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return owners;
  }

  @Override
  List<UUID> listUuidsNamed(String pattern) {
    initReflection();
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMemberIds(Location loc) {
    initReflection();

    List<UUID> members = new ArrayList<>();
    try {
      Object claim = locateMethod.invoke(api, loc);
      @SuppressWarnings("unchecked")
      Set<String> raw = (Set<String>) ReflectionHelper.getFieldValue(claim,
                                                                     lookupNames[4]);
      for (String s : raw) {
        members.add(UUID.fromString(s));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return members;
  }

  @Override
  List<UUID> getTrustedPlayers(Player player) {
    initReflection();

    List<UUID> trusted = new ArrayList<>();
    try {
      Object bukkitPlayer = uuidMethod.invoke(null, player.getUniqueId());
      Object result = trustMethod.invoke(bukkitPlayer);
      @SuppressWarnings("unchecked")
      Set<String> ids = (Set<String>) ReflectionHelper.getFieldValue(result,
                                                                     lookupNames[6]);
      for (String id : ids) {
        trusted.add(UUID.fromString(id));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return trusted;
  }

  @Override
  List<UUID> listUuidsGrouped(String pattern) {
    initReflection();
    return new ArrayList<>();
  }
}
