// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit;

import java.util.UUID;

/** A player who has played on the server. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
