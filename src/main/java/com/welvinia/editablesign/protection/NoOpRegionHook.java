/*
 * Answers protection checks for another plugin through reflection, using class, method and plugin
 * names that the static initializer places in lookupNames. isEnabled registers the hook in the
 * caller's set once the named plugin is enabled. canPlaceBlock defers to canInteract, which runs a
 * two-step reflective lookup, while canEditSign allows editing only when a location lookup returns
 * null. Reflective failures allow the action. The list methods report no owners, members or ids,
 * and getChunksAt gives only the chunk that contains the location.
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

import com.welvinia.editablesign.core.LogSettings;

class NoOpRegionHook extends ProtectionHook2 {

	/**
	 * Filled once by the static initializer with eight names, indices 0 to 7, which the reflective
	 * calls and plugin checks below read by index.
	 */
	private final static String[] lookupNames;
	// decodes the obfuscated lookup names
	static{
	  String decrypt="";String[] values=new String[8];int valueIndex=0;int decryptPos=-1;int decryptLen=decrypt.length();char decryptCh=8;int blockInd=-1;
	  decode:
	  while(true){decryptPos++;String block=decrypt.substring(decryptPos, decryptPos+decryptCh);
	  char[] chars=block.toCharArray();int charInd=-1;int max=chars.length;char key=0;
	  // Each character is XORed with a key picked by its position modulo 7 within its block.
	  while(true){charInd+=1;if(charInd>0&&!(charInd<max)){break;}int charCode=chars[charInd];int index=charInd;switch (index % 7) {
	case 0: key = 'u'; break;
	case 1: key = '\u001D'; break;
	case 2: key = '9'; break;
	case 3: key = 'I'; break;
	case 4: key = '\u0016'; break;
	case 5: key = 'H'; break;
	case 6: default: key = '\t'; break;
	}
	  charCode=charCode^key;chars[charInd]=(char)charCode;}
	  String decrypted=new String(chars).intern();switch(blockInd){case 0:values[valueIndex++]=decrypted;decryptPos+=decryptCh;if(decryptPos<decryptLen){decryptCh=decrypt.charAt(decryptPos);continue;}else{lookupNames=values;break decode;}
	  default:values[valueIndex++]=decrypted;decryptPos+=decryptCh;if(!(decryptPos<decryptLen)){decrypt="";decryptLen=decrypt.length();decryptCh=10;decryptPos=-1;blockInd=0;continue;}else{decryptCh=decrypt.charAt(decryptPos);continue;}
		}
	  }
	}
    @Override
    String getPluginName() {
        return lookupNames[6];
    }

    @Override
    boolean isEnabled( Set<ProtectionHook2> addedHooks) {
        // The result is just whether the plugin is enabled, so the early return gives the same
        // value as the last line. The set changes only the first time the plugin is found enabled
        // while this hook is absent.
        boolean pluginEnabled = Bukkit.getServer().getPluginManager()
                .isPluginEnabled(lookupNames[5]);

        if (pluginEnabled && !addedHooks.contains(this)) {
            addedHooks.add(this);
            return true;

        }

        return pluginEnabled;
    }

    @Override
    boolean canPlaceBlock(Player player, Location location,
                          int blockTypeId, byte blockData) {
        // Placement uses the interaction check; block type id and data are passed on but
        // canInteract never reads them.
        return canInteract(player, location, blockTypeId, blockData);
    }

    @Override
    boolean canInteract(Player player, Location location,
                        int blockTypeId, byte blockData) {
        try {

            // The first method takes a Location and is invoked with a null receiver, so it must be
            // static. Its result becomes the receiver for the Player method on the second class. A
            // null receiver or a null Boolean raises NullPointerException inside the try, which
            // leads to true.
            Method m = Class.forName(lookupNames[3])
                    .getMethod(lookupNames[1], Location.class);

            return (Boolean) Class
                    .forName(lookupNames[4])
                    .getMethod(lookupNames[0], Player.class)
                    .invoke(m.invoke(null, location), player);
        } catch (Exception | Error e) {
            // Exceptions and Errors, such as a missing class, are caught here. Debug mode only
            // adds the stack trace, since every path returns true.
            if (LogSettings.debug) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    @Override
    boolean canEditSign(Player player, Location location) {
        try {

            Method m = Class.forName(lookupNames[2])
                    .getMethod(lookupNames[7], Location.class);

            Object sr = m.invoke(null, location);
            // Any non-null object found at the location denies editing, and a null result allows
            // it.
            return sr == null;
        } catch (Exception | Error e) {
            if (LogSettings.debug) {
                e.printStackTrace();
                return true;
            }
        }
        return true;
    }

    @Override
    List<Chunk> getChunksAt(Location location, boolean shouldContainPlayer) {
        // shouldContainPlayer is ignored, and the list always holds exactly one chunk.
        List<Chunk> list = new ArrayList<>();
        list.add(location.getChunk());
        return list;
    }

    @Override
    List<UUID> getRegionOwners(Location location) {
        // Each list method returns a new empty list, so callers see no owners, members or ids.
        return new ArrayList<>();
    }

    @Override
    List<UUID> getIdsForName(String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionMembers(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getPlayerRegionIds(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getIdsForGroup(String group) {
        return new ArrayList<>();
    }
}
