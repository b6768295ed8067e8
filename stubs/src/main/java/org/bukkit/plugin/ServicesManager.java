// Stand-in (stubs/) for Bukkit's ServicesManager: plug-ins offer services to each other by interface.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike Bukkit's, registering or unregistering a service fires no ServiceRegisterEvent or
 * ServiceUnregisterEvent.
 */
public class ServicesManager {
    private final List<Registration> registrations = new ArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Registration(service, provider, plugin, priority));
    }

    public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(registration -> registration.service() == service && registration.provider() == provider);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }

    public <T> T load(Class<T> service) {
        return registrations.stream()
                .filter(registration -> registration.service() == service)
                .max(Comparator.comparing(Registration::priority))
                .map(registration -> service.cast(registration.provider()))
                .orElse(null);
    }

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }
}
