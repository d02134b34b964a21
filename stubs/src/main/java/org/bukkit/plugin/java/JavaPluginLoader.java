// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.plugin.java;

/** Loads plug-in jars; the stand-in's loading is in {@link org.bukkit.plugin.SimplePluginManager}. */
public final class JavaPluginLoader {
    /** A loader setting that plug-ins registering their listeners by reflection turn on; the stand-in only keeps it. */
    private static boolean timings;

    private JavaPluginLoader() {
    }
}
