/*
 * Adapts the Residence plugin API to the protection hook contract. Build and break checks map to a
 * claim's build and destroy flags, and owner queries map to each claim's owner UUID. The plugin
 * instance and its two manager APIs are fetched when isAvailable first registers the hook in the
 * caller's set. Until then the manager fields are null, and most methods fall back to allowing the
 * action or returning an empty list. A location outside any claim is treated as unrestricted:
 * checks return true and lookups return nothing.
 */
package com.welvinia.editablesign.protection;

import com.bekvon.bukkit.residence.Residence;
import com.bekvon.bukkit.residence.api.ResidenceInterface;
import com.bekvon.bukkit.residence.api.ResidencePlayerInterface;
import com.bekvon.bukkit.residence.containers.Flags;
import com.bekvon.bukkit.residence.protection.ClaimedResidence;
import com.bekvon.bukkit.residence.protection.CuboidArea;
import com.bekvon.bukkit.residence.protection.ResidenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

class ResidenceProtectionHook extends ProtectionHook2 {
    /**
     * These three fields are set together by initResidence and never reset; they stay null until
     * the first registration.
     */
    private com.bekvon.bukkit.residence.Residence residence;
    private ResidenceInterface residenceManager;
    private ResidencePlayerInterface playerManager;
    
    /**
     * Two entries: index 0 is the name getPluginName reports and the name used to fetch the
     * plugin, and index 1 is the name checked for being enabled.
     */
    private static final String[] names;
    
    // Decodes the name table from its length-prefixed, XOR-masked form.
    static {
        String[] decoded = new String[2];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\t';
        int position = -1;
        // Uses the same length-prefixed layout as the other hook's table, but with a single source
        // and no mode switch. Each chunk is unmasked one character per pass, then stored, and the
        // next length character is read where that chunk ends.
        outer: while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int charCount = chars.length;
            int charIndex = 0;
            int limit = charCount;
            char[] buffer = chars;
            int ready;
            if (charCount <= 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] target = buffer;
                    int slot = charIndex;
                    while (true) {
                        char original = target[slot];
                        int key;
                        // The key cycles with period seven over the index within the chunk; for
                        // example, the character at index 8 takes case 1, key 37.
                        switch (charIndex % 7) {
                            case 0:
                                key = 24;
                                break;
                            case 1:
                                key = 37;
                                break;
                            case 2:
                                key = 32;
                                break;
                            case 3:
                                key = 109;
                                break;
                            case 4:
                                key = 88;
                                break;
                            case 5:
                                key = 14;
                                break;
                            default:
                                key = 33;
                                break;
                        }
                        target[slot] = (char) (original ^ key);
                        charIndex++;
                        if (limit != 0) {
                            break;
                        }
                        target = buffer;
                        slot = limit;
                    }
                    // Returns to the completion check after each character, so a chunk is stored
                    // only once charIndex reaches its length.
                    ready = 1;
                    continue;
                }
                if (limit <= charIndex) {
                    String value = new String(buffer).intern();
                    decoded[index++] = value;
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;
                    }
                    names = decoded;
                    break outer;
                }
                ready = 0;
            }
        }
    }
    
    @Override
    String getPluginName() {
        return ResidenceProtectionHook.names[0];
    }

    @Override
    boolean isAvailable(final Set<ProtectionHook2> set) {
        // With shortCircuit set, only the enabled check runs; the hook is neither initialised nor
        // added to the set.
        if (ProtectionHook2.shortCircuit != 0) {
            return Bukkit.getServer().getPluginManager()
                    .isPluginEnabled(ResidenceProtectionHook.names[1]);
        }
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(ResidenceProtectionHook.names[1])) {
            return false;
        }
        // initResidence runs only when the hook is first added, so repeated availability checks
        // with the same set do not fetch the APIs again.
        if (!set.contains(this)) {
            this.initResidence();
            set.add(this);
        }
        return true;
    }
    
    private void initResidence() {
        // Fetches the plugin by the name getPluginName reports and casts it to the plugin's main
        // class; both manager APIs come from that instance.
        this.residence = (com.bekvon.bukkit.residence.Residence)Bukkit.getPluginManager().getPlugin(ResidenceProtectionHook.names[0]);
        this.residenceManager = this.residence.getResidenceManagerAPI();
        this.playerManager = this.residence.getPlayerManagerAPI();
    }

    @Override
    boolean canBreak(final Player player, final Location location, final int n, final byte b) {
        // Breaking is allowed when no manager has been initialised or when the location is outside
        // any claim; inside a claim, the claim's destroy flag for the player decides.
        if (this.residenceManager != null) {
            final ClaimedResidence byLoc = this.residenceManager.getByLoc(location);
            if (byLoc == null) {
                return true;
            }
            return byLoc.getPermissions().playerHas(player, Flags.destroy, true);
        }
        return true;
    }

    @Override
    boolean canBuild(final Player player, final Location location, final int n, final byte b) {
        // Same shape as canBreak, but it tests the build flag instead.
        if (this.residenceManager != null) {
            final ClaimedResidence byLoc = this.residenceManager.getByLoc(location);
            if (byLoc == null) {
                return true;
            }
            return byLoc.getPermissions().playerHas(player, Flags.build, true);
        }
        return true;
    }

    @Override
    boolean isOwner(final Player player, final Location location) {
        // Compares the claim's owner UUID with the player's UUID, and Objects.equals makes a null
        // owner UUID simply fail to match; outside any claim, every player counts as owner.
        if (this.residenceManager != null) {
            final ClaimedResidence byLoc = this.residenceManager.getByLoc(location);
            if (byLoc == null) {
                return true;
            }
            final UUID ownerUUID = byLoc.getOwnerUUID();
            final UUID uniqueId = player.getUniqueId();
            return Objects.equals(ownerUUID, uniqueId);
        }
        return true;
    }

    @Override
    List<Chunk> getChunks(final Location location, final boolean b) {
        final ArrayList<Chunk> list = new ArrayList<Chunk>();
        if (this.residenceManager != null) {
            final ClaimedResidence byLoc = this.residenceManager.getByLoc(location);
            if (byLoc == null) {
                return list;
            }
            // Collects the chunks of every cuboid area of the claim in the location's world; a
            // chunk shared by several areas is added once per area, so the list can hold
            // duplicates.
            final CuboidArea[] array = byLoc.getAreaArray();
            final World world = location.getWorld();
            for (int length = array.length, i = 0; i < length; ++i) {
                // The area's chunk list is cast through a raw List to ChunkRef elements, and each
                // ref's x and z are chunk coordinates passed to getChunkAt.
                for (final ResidenceManager.ChunkRef ref : (List<ResidenceManager.ChunkRef>) (List) array[i].getChunks()) {
                    list.add(world.getChunkAt(ref.getX(), ref.getZ()));
                }
            }
        }
        return list;
    }

    @Override
    List<UUID> getOwners(final Location location) {
        final ArrayList<UUID> list = new ArrayList<UUID>();
        if (this.residenceManager != null) {
            final ClaimedResidence byLoc = this.residenceManager.getByLoc(location);
            if (byLoc == null) {
                return list;
            }
            // Yields at most one UUID, because a location resolves to a single claim here.
            list.add(byLoc.getOwnerUUID());
        }
        return list;
    }

    @Override
    List<UUID> getOwnersByName(final String s) {
        final ArrayList<UUID> list = new ArrayList<UUID>();
        if (this.residenceManager != null) {
            // Looks the claim up by name rather than by position, and an unknown name gives an
            // empty list.
            final ClaimedResidence byName = this.residenceManager.getByName(s);
            if (byName == null) {
                return list;
            }
            list.add(byName.getOwnerUUID());
        }
        return list;
    }

    @Override
    List<UUID> getOwnersAt(final Location location) {
        // Shares the position lookup with getOwners, so the two always agree.
        return this.getOwners(location);
    }

    @Override
    List<UUID> getOwnersOfPlayerResidences(final Player player) {
        // Collects the owners of every claim named in the player's residence list through name
        // lookups; with shortCircuit set, only the first name is processed.
        final int flag = ProtectionHook2.shortCircuit;
        final ArrayList<UUID> list = new ArrayList<UUID>();
        final Iterator<String> iterator = ((List<String>) (List) this.playerManager.getResidenceList(player.getUniqueId())).iterator();
        while (iterator.hasNext()) {
            list.addAll(this.getOwnersByName(iterator.next()));
            if (flag != 0) {
                break;
            }
        }
        return list;
    }

    @Override
    List<UUID> getOwnersByResidenceName(final String s) {
        // Alias of getOwnersByName.
        return this.getOwnersByName(s);
    }

}
