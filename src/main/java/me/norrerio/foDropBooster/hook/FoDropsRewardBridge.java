/*
 * Hooks an external reward event that is known only by its class name at runtime. register() loads
 * the class, turns its public accessors into MethodHandles kept in fields, and registers a
 * HIGH-priority executor that skips cancelled events. For each event, handleRewardEvent reads the
 * player and event type, maps the type to an EventFamily, asks DropBoostListener for a boosted
 * copy of the item, and writes it back only when a different object comes back. The handles stay
 * null until register() has run, and the executor exists only after all of them resolve.
 */
package me.norrerio.foDropBooster.hook;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import me.norrerio.foDropBooster.booster.EventFamily;
import me.norrerio.foDropBooster.listener.DropBoostListener;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoDropsRewardBridge implements Listener {

    /**
     * The class is loaded by name so this plugin starts without the event's owner present; when it
     * is absent, register() returns false.
     */
    private static final String EVENT_CLASS_NAME = "me.norrerio.foDrops.api.FoDropRewardEvent";

    private final JavaPlugin plugin;
    private final DropBoostListener dropBoostListener;
    /**
     * All four handles are assigned in register(); if any lookup fails, the executor is never
     * registered, so handleRewardEvent never runs with a null handle.
     */
    private MethodHandle getPlayer;
    private MethodHandle getItemStack;
    private MethodHandle setItemStack;
    private MethodHandle getEventType;

    public FoDropsRewardBridge(JavaPlugin plugin, DropBoostListener dropBoostListener) {
        this.plugin = plugin;
        this.dropBoostListener = dropBoostListener;
    }

    @SuppressWarnings("unchecked")
    public boolean register() {
        try {
            Class<?> rawEventClass = Class.forName(EVENT_CLASS_NAME);
            // Guards the unchecked cast below, because registerEvent accepts only Event
            // subclasses.
            if (!Event.class.isAssignableFrom(rawEventClass)) {
                return false;
            }
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            getPlayer = lookup.unreflect(rawEventClass.getMethod("getPlayer"));
            getItemStack = lookup.unreflect(rawEventClass.getMethod("getItemStack"));
            setItemStack = lookup.unreflect(rawEventClass.getMethod("setItemStack", ItemStack.class));
            getEventType = lookup.unreflect(rawEventClass.getMethod("getEventType"));

            Class<? extends Event> eventClass = (Class<? extends Event>) rawEventClass;
            // The listener argument is ignored; every event goes to handleRewardEvent on this
            // instance.
            EventExecutor executor = (listener, event) -> handleRewardEvent(event);
            // The final true tells Bukkit to skip cancelled events, so a cancelled reward is never
            // boosted.
            plugin.getServer().getPluginManager().registerEvent(
                    eventClass,
                    this,
                    EventPriority.HIGH,
                    executor,
                    plugin,
                    true
            );
            plugin.getLogger().info("Hooked into FoDrops reward events.");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("FoDrops reward integration is unavailable: " + exception.getMessage());
            return false;
        }
    }

    private void handleRewardEvent(Event event) {
        try {
            Player player = (Player) getPlayer.invoke(event);
            if (player == null || !player.isOnline()) {
                return;
            }
            // String.valueOf turns a null type into the text null instead of failing; whenever
            // fromFoDrops returns null the reward is left untouched.
            EventFamily family = EventFamily.fromFoDrops(String.valueOf(getEventType.invoke(event)));
            if (family == null) {
                return;
            }

            ItemStack itemStack = (ItemStack) getItemStack.invoke(event);
            ItemStack boosted = dropBoostListener.boostedCopy(player, family, itemStack);
            // This is a reference comparison: boostedCopy returning the same instance means no
            // change, and in that case the setter is skipped.
            if (boosted != itemStack) {
                setItemStack.invoke(event, boosted);
            }
        } catch (Throwable exception) {
            rethrowFatal(exception);
            plugin.getLogger().warning("Failed to handle FoDrops reward event: " + exception.getMessage());
        }
    }

    /**
     * Rethrows VirtualMachineError and ThreadDeath unchanged and returns normally for anything
     * else, leaving the caller to log it.
     */
    private void rethrowFatal(Throwable exception) {
        if (exception instanceof VirtualMachineError error) {
            throw error;
        }
        if (exception instanceof ThreadDeath error) {
            throw error;
        }
    }
}
