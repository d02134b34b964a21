// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

/** A configuration that comes from a file. */
public abstract class FileConfiguration extends ConfigurationSection {
}
