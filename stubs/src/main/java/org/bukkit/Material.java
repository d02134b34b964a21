// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit;

/** The block and item types that the console places. */
public enum Material {
    AIR, STONE, OAK_SIGN
}
