// Stand-in of the Bukkit server API for EditableSign: only the members that the plug-in and the console call.
package org.bukkit.plugin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plug-in jars, enables and disables them, and hands events to their listeners by priority. */
public class SimplePluginManager implements PluginManager {
    private static final Logger LOG = LogManager.getLogger("Server");

    private final Server server;
    private final SimpleCommandMap commandMap;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    private record Handler(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    public SimplePluginManager(Server server, SimpleCommandMap commandMap) {
        this.server = server;
        this.commandMap = commandMap;
    }

    /** Loads every jar of the folder: its plugin.yml, its main class through a class loader, its commands. */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in the order the folder lists them; Bukkit also orders plug-ins by their
        // depend and softdepend entries, which this stub ignores.
        for (File jar : jars == null ? new File[0] : jars) {
            try (JarFile jarFile = new JarFile(jar)) {
                PluginDescriptionFile description =
                        new PluginDescriptionFile(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                LOG.info("Loading " + description.getFullName());
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(server, description, new File(folder, description.getName()), jar);
                plugins.put(description.getName(), plugin);
                commandMap.registerPluginCommands(plugin);
            } catch (Throwable t) {
                LOG.error("Could not load " + jar.getName(), t);
            }
        }
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins.values()) {
            LOG.info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                LOG.error("Error while enabling " + plugin.getDescription().getFullName(), t);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugins() {
        plugins.values().forEach(this::disablePlugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOG.info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                LOG.error("Error while disabling " + plugin.getDescription().getFullName(), t);
            }
            // Only the plug-in's event handlers are dropped here; Bukkit's disablePlugin also
            // cancels the plug-in's scheduled tasks, unregisters its services and calls a
            // PluginDisableEvent.
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }

    /** The default of a permission node that a loaded plugin.yml declares, or null. */
    public Object getPermissionDefault(String permission) {
        for (JavaPlugin plugin : plugins.values()) {
            Map<String, Object> settings = plugin.getDescription().getPermissions().get(permission);
            if (settings != null) {
                return settings.get("default");
            }
        }
        return null;
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (!handler.event().isInstance(event) || handler.ignoreCancelled() && event instanceof Cancellable
                    && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (EventException | RuntimeException e) {
                LOG.error("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e);
            }
        }
    }
}
