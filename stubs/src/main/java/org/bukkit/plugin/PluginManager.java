// Stand-in (stubs/) for Bukkit's PluginManager: loads plug-in jars by their plugin.yml, enables and
// disables them, dispatches events by priority and answers permission defaults.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's, fires no PluginEnableEvent and registers a plug-in's commands when it is added
 * rather than when it is enabled. It also calls every event on the calling thread without checking
 * the event's async flag, which Bukkit enforces by throwing IllegalStateException.
 */
public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registered> registrations = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final ClassLoader filteredParent;

    /** Class name prefixes hidden from loaded plug-ins, so a left-out companion's classes are absent. */
    public PluginManager(Server server, Set<String> hiddenPackages) {
        this.server = server;
        this.filteredParent = new ClassLoader(Server.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (hiddenPackages.stream().anyMatch(name::startsWith)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    /** Loads a plug-in jar (or classes folder) by its plugin.yml, without enabling it; its own classes come from it first. */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, filteredParent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            loaded = findClass(name);
                        } catch (ClassNotFoundException notOwn) {
                            return super.loadClass(name, resolve);
                        }
                    }
                    return loaded;
                }
            }
        };
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) {
            throw new IOException(file + " has no plugin.yml");
        }
        YamlConfiguration yaml;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            yaml = YamlConfiguration.loadConfiguration(reader);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        addPlugin(plugin, description);
        return plugin;
    }

    /** Adds a plug-in, its commands and permission defaults (stand-in only). */
    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()));
        plugins.put(description.getName().toLowerCase(Locale.ROOT), plugin);
        ConfigurationSection commands = description.yaml().getConfigurationSection("commands");
        if (commands != null) {
            for (String name : commands.getKeys(false)) {
                server.registerCommand(new PluginCommand(name, description.yaml().getStringList("commands." + name + ".aliases"), plugin));
            }
        }
        ConfigurationSection permissions = description.yaml().getConfigurationSection("permissions");
        if (permissions != null) {
            addPermissions(permissions, "");
        }
    }

    /** Dotted permission names come back as nested sections; a section with a default or description is one permission. */
    private void addPermissions(ConfigurationSection section, String prefix) {
        for (String key : section.getKeys(false)) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child != null && (child.contains("default") || child.contains("description"))) {
                permissionDefaults.put(prefix + key, child.getString("default", "op"));
            } else if (child != null) {
                addPermissions(child, prefix + key + ".");
            }
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            server.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                ((JavaPlugin) plugin).setEnabled(true);
            } catch (RuntimeException | LinkageError exception) {
                server.print("[SEVERE] Error enabling " + plugin.getName() + ": " + exception);
                disablePlugin(plugin);
            }
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            server.print("[INFO] Disabling " + plugin.getName());
            callEvent(new PluginDisableEvent(plugin));
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (RuntimeException | LinkageError exception) {
                server.print("[SEVERE] Error disabling " + plugin.getName() + ": " + exception);
            }
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
            registrations.removeIf(registered -> registered.plugin() == plugin);
        }
    }

    /**
     * Reads only the methods the listener's own class declares, so handlers inherited from a
     * superclass are not registered; Bukkit also takes inherited public ones. A disabled plug-in
     * is accepted here, where Bukkit throws IllegalPluginAccessException.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException exception) {
                    if (exception.getCause() instanceof Error error) {
                        throw error;
                    }
                    throw (Exception) exception.getCause();
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registered(event, listener, priority, executor, plugin, ignoreCancelled));
        registrations.sort(Comparator.comparing(Registered::priority));
    }

    /** Runs every handler registered for exactly this event's class, lowest priority first. */
    public void callEvent(Event event) {
        for (Registered registered : new ArrayList<>(registrations)) {
            if (registered.event() != event.getClass()
                    || registered.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                registered.executor().execute(registered.listener(), event);
            } catch (Exception | LinkageError exception) {
                server.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registered.plugin().getName() + ": " + exception);
            }
        }
    }

    /** A permission's plugin.yml default: true, false, op or not op; undeclared ones go to ops. */
    public boolean permissionDefault(String permission, boolean op) {
        // Only true, false, "not op" and "!op" are told apart, and any other text, such as notop
        // or not_op, counts as op here. Bukkit's PermissionDefault also reads those spellings as
        // not op.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    private record Registered(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
    }
}
