package com.welvinia.editablesign.support.hooks.protection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

class GriefPreventionHook extends ProtectionHook2 {

  private static final String[] lookupStrings;

  static {
    // Decodes length-prefixed chunks, each XOR-ed with a 7-value key.
    final String[] strings = new String[2];
    int index = 0;
    final String encoded = "";
    final int encodedLength = "".length();
    int chunkLength = '\u000f';
    int position = -1;
    while (true) {
      position++;
      final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        final int key;
        switch (k % 7) {
          case 0:
            key = 35;
            break;
          case 1:
            key = 97;
            break;
          case 2:
            key = 56;
            break;
          case 3:
            key = 113;
            break;
          case 4:
            key = 34;
            break;
          case 5:
            key = 21;
            break;
          default:
            key = 105;
            break;
        }
        chars[k] ^= key;
      }
      strings[index++] = new String(chars).intern();
      if ((position += chunkLength) >= encodedLength) {
        break;
      }
      chunkLength = encoded.charAt(position);
    }
    lookupStrings = strings;
  }

  @Override
  String getPluginName() { return lookupStrings[1]; }

  @Override
  boolean isAvailable(final Set<ProtectionHook2> hooks) {
    boolean enabled = false;
    if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[0])) {
      if (!hooks.contains(this)) {
        hooks.add(this);
      }
      enabled = true;
    }
    return  enabled;

  }


  @Override
  boolean canDestroy(final Player player, final Location location, final int blockID, final byte data) {
    return canBuild(player, location, blockID, data);
  }

  @Override
  boolean canBuild(final Player player, final Location location, final int blockID, final byte data) {
    return (GriefPrevention.instance.allowBuild(player, location, Material.DIRT) == null);
  }

  @Override
  boolean canEditSign(final Player player, final Location location) {
    return (GriefPrevention.instance.allowBuild(player, location, Material.DIRT) == null);
  }

  @Override
  List<Chunk> getChunks(final Location location, final boolean onlyIfLoaded) {
    final List<Chunk> chunks = new ArrayList<>();
    chunks.add(location.getChunk());
    return chunks;
  }

  @Override
  List<UUID> getOwners(final Location location) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getNamedPlayers(final String playerName) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getMembers(final Location location) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getTrustedPlayers(final Player player) {
    return new ArrayList<>();
  }

  @Override
  List<UUID> getUuidsByName(final String name) {
    return new ArrayList<>();
  }

}
