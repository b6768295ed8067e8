/*
 * Applies the active level-XP booster to an external XP-gain event found by class name at runtime.
 * register() resolves the event's getPlayer and multiply(double) methods as MethodHandles and
 * registers a HIGH-priority executor that skips cancelled events. handleXpGain then asks
 * ActiveBoosterService for the player's effective boost and calls multiply with its multiplier
 * only when the boost is active. available() only checks that the owning plugin is loaded, which
 * is separate from whether register() can find the event class.
 */
package me.norrerio.foDropBooster.hook;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.EffectiveBoost;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoLevelsXpBridge implements Listener {

    /**
     * Class.forName uses this class's loader; if the class is not found, register() returns false
     * without logging.
     */
    private static final String EVENT_CLASS_NAME = "me.norrerio.foLevels.api.event.FoLevelsXpGainEvent";

    private final JavaPlugin plugin;
    private final ActiveBoosterService activeBoosterService;
    private MethodHandle getPlayer;
    /**
     * Assigned in register() after getPlayer; the executor is registered only once both lookups
     * succeed, so handleXpGain never sees either handle as null.
     */
    private MethodHandle multiply;

    public FoLevelsXpBridge(JavaPlugin plugin, ActiveBoosterService activeBoosterService) {
        this.plugin = plugin;
        this.activeBoosterService = activeBoosterService;
    }

    /**
     * Looks the plugin up by its registered name; true does not guarantee that the event class
     * exists or has the expected methods.
     */
    public boolean available() {
        return plugin.getServer().getPluginManager().getPlugin("FoLevels") != null;
    }

    @SuppressWarnings("unchecked")
    public boolean register() {
        try {
            Class<?> rawEventClass = Class.forName(EVENT_CLASS_NAME);
            if (!Event.class.isAssignableFrom(rawEventClass)) {
                return false;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            getPlayer = lookup.unreflect(rawEventClass.getMethod("getPlayer"));
            // The parameter must be a primitive double; otherwise getMethod throws
            // NoSuchMethodException, which is logged as a warning below.
            multiply = lookup.unreflect(rawEventClass.getMethod("multiply", double.class));

            Class<? extends Event> eventClass = (Class<? extends Event>) rawEventClass;
            EventExecutor executor = (listener, event) -> handleXpGain(event);
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass,
                    this,
                    EventPriority.HIGH,
                    executor,
                    plugin,
                    true
            );
            plugin.getLogger().info("Hooked into FoLevels XP events.");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("FoLevels XP integration is unavailable: " + exception.getMessage());
            return false;
        }
    }

    private void handleXpGain(Event event) {
        try {
            Player player = (Player) getPlayer.invoke(event);
            // A missing or offline player gets no boost, and the event keeps its original amount.
            if (player == null || !player.isOnline()) {
                return;
            }
            EffectiveBoost boost = activeBoosterService.effectiveLevelXp(player);
            // Returning early on an inactive boost means multiply is only ever called with an
            // active multiplier.
            if (!boost.active()) {
                return;
            }
            multiply.invoke(event, boost.multiplier());
        } catch (Throwable exception) {
            rethrowFatal(exception);
            plugin.getLogger().warning("Failed to handle FoLevels XP event: " + exception.getMessage());
        }
    }

    private void rethrowFatal(Throwable exception) {
        if (exception instanceof VirtualMachineError error) {
            throw error;
        }
        if (exception instanceof ThreadDeath error) {
            throw error;
        }
    }
}
