/*
 * Keeps ActiveBoosterService's cached booster state in step with the server. A world change
 * invalidates only the moving player's entry, while any join or quit drops the whole cache. When a
 * plugin is disabled, the boosts registered under its name are removed.
 */
package me.norrerio.foDropBooster.listener;

import me.norrerio.foDropBooster.booster.ActiveBoosterService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;

public final class BoosterCacheListener implements Listener {
    private final ActiveBoosterService activeBoosterService;

    public BoosterCacheListener(ActiveBoosterService activeBoosterService) {
        this.activeBoosterService = activeBoosterService;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        this.activeBoosterService.invalidate(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        this.activeBoosterService.invalidateAll();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.activeBoosterService.invalidateAll();
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        // Boosts are matched by the disabled plugin's name, so its external boosts do not outlive
        // it.
        this.activeBoosterService.removeExternalBoosts(event.getPlugin().getName());
    }
}
