// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String name);
}
