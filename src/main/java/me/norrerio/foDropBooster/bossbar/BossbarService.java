/*
 * Keeps one boss bar per online player showing their current boost, refreshed by a repeating
 * scheduler task whose period comes from the config. Each run of updateAll passes every online
 * player through update, which asks ActiveBoosterService for the drops and FOLEVELS_XP boosts and
 * then creates or restyles the bar, or removes it when the feature is off, the player opted out,
 * or nothing is active. The bars, rotationStates and disabledPlayers collections are shared state
 * keyed by player UUID. When both targets are boosted at once, the displayed one alternates on a
 * fixed three-second schedule.
 */
package me.norrerio.foDropBooster.bossbar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.EffectiveBoost;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class BossbarService {
    /**
     * Length of each display slot while both targets are active; 3000 ms shows each target for
     * three seconds in turn.
     */
    private static final long ROTATION_INTERVAL_MILLIS = 3000L;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ActiveBoosterService activeBoosterService;
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * Per player, the target currently shown and when its slot began; kept only while both targets
     * are active.
     */
    private final Map<UUID, RotationState> rotationStates = new HashMap<>();
    /**
     * Opt-outs survive every updateAll run and are cleared only by enabling again or by
     * clearSession.
     */
    private final Set<UUID> disabledPlayers = new HashSet<>();
    private BukkitTask task;

    public BossbarService(JavaPlugin plugin, ConfigManager configManager, ActiveBoosterService activeBoosterService) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.activeBoosterService = activeBoosterService;
    }

    public void start() {
        // Cancelling any previous timer first means calling start again, as restart does, never
        // leaves two update loops running.
        if (task != null) {
            task.cancel();
        }
        long updateTicks = configManager.bossbarUpdateTicks();
        // The same tick count serves as both the initial delay and the period.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, updateTicks, updateTicks);
    }

    public void restart() {
        start();
        // Draws immediately instead of waiting a full period for the new timer's first run.
        refreshNow();
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
        }
        for (BossBar bar : bars.values()) {
            bar.removeAll();
        }
        bars.clear();
    }

    public void remove(Player player) {
        BossBar bar = bars.remove(player.getUniqueId());
        rotationStates.remove(player.getUniqueId());
        if (bar != null) {
            bar.removeAll();
        }
    }

    /**
     * Forgets the opt-out as well as the bar, so a later update for this player shows the bar
     * again.
     */
    public void clearSession(Player player) {
        disabledPlayers.remove(player.getUniqueId());
        remove(player);
    }

    /**
     * Returns the new state: true after enabling, which also draws the bar at once if a boost is
     * active, false after disabling and hiding it.
     */
    public boolean setEnabled(Player player, boolean enabled) {
        if (enabled) {
            disabledPlayers.remove(player.getUniqueId());
            update(player);
            return true;
        }
        disabledPlayers.add(player.getUniqueId());
        remove(player);
        return false;
    }

    public boolean toggle(Player player) {
        // Passing whether the player is currently disabled flips the state: a disabled player is
        // enabled and an enabled one disabled.
        return setEnabled(player, disabledPlayers.contains(player.getUniqueId()));
    }

    public void refreshNow() {
        updateAll();
    }

    private void updateAll() {
        // With the feature switched off in config, each run drops all bars and rotation data but
        // keeps opt-outs.
        if (!configManager.bossbarEnabled()) {
            for (BossBar bar : bars.values()) {
                bar.removeAll();
            }
            bars.clear();
            rotationStates.clear();
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            update(player);
        }
        // Prunes entries for players no longer online so the maps do not hold UUIDs of departed
        // players.
        bars.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
        rotationStates.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
    }

    private void update(Player player) {
        if (!configManager.bossbarEnabled() || disabledPlayers.contains(player.getUniqueId())) {
            remove(player);
            return;
        }
        EffectiveBoost boost = displayBoost(player);
        if (!boost.active()) {
            remove(player);
            return;
        }

        BossBar bar = bars.get(player.getUniqueId());
        String title = ColorUtil.color(activeBoosterService.formatActiveTitle(player, boost));
        if (bar == null) {
            bar = Bukkit.createBossBar(title, boost.bossbarColor(), boost.bossbarStyle());
            bar.addPlayer(player);
            bars.put(player.getUniqueId(), bar);
        }

        bar.setTitle(title);
        bar.setColor(boost.bossbarColor());
        bar.setStyle(boost.bossbarStyle());
        // Clamped to 0..1 because Bukkit rejects boss bar progress outside that range; e.g. 1.3
        // becomes 1.0.
        bar.setProgress(Math.max(0.0D, Math.min(1.0D, boost.progress())));
        // Re-attaches the player if the existing bar no longer lists them as a viewer.
        if (!bar.getPlayers().contains(player)) {
            bar.addPlayer(player);
        }
    }

    private EffectiveBoost displayBoost(Player player) {
        EffectiveBoost drops = activeBoosterService.effective(player, BoosterTarget.DROPS, null);
        EffectiveBoost levels = activeBoosterService.effective(player, BoosterTarget.FOLEVELS_XP, null);
        UUID playerId = player.getUniqueId();
        // When both targets are boosted, alternate the shown one every rotation interval
        if (drops.active() && levels.active()) {
            long now = System.currentTimeMillis();
            // The first time both are active, rotation starts on DROPS from the current moment.
            RotationState state = rotationStates.computeIfAbsent(playerId, ignored -> new RotationState(BoosterTarget.DROPS, now));
            // Whole intervals since the last switch: 7.5 s gives 2, an even count, so the target
            // stays and the anchor moves 6 s forward; 4 s gives 1 and flips to the other target.
            long elapsedIntervals = (now - state.switchedAtMillis()) / ROTATION_INTERVAL_MILLIS;
            if (elapsedIntervals > 0L) {
                BoosterTarget target = elapsedIntervals % 2L == 0L ? state.target() : opposite(state.target());
                // Advancing the anchor by whole intervals only keeps later switches on the
                // original three-second grid instead of drifting with update timing.
                state = new RotationState(target, state.switchedAtMillis() + elapsedIntervals * ROTATION_INTERVAL_MILLIS);
                rotationStates.put(playerId, state);
            }
            return state.target() == BoosterTarget.FOLEVELS_XP ? levels : drops;
        }
        // Leaving the both-active case resets rotation, so the next overlap starts again on DROPS.
        rotationStates.remove(playerId);
        // Drops take priority; if neither is active the inactive levels boost is returned and
        // update removes the bar.
        return drops.active() ? drops : levels;
    }

    private BoosterTarget opposite(BoosterTarget target) {
        return target == BoosterTarget.FOLEVELS_XP ? BoosterTarget.DROPS : BoosterTarget.FOLEVELS_XP;
    }

    /**
     * Immutable; each switch stores a new instance in the map.
     */
    private record RotationState(BoosterTarget target, long switchedAtMillis) {
    }
}
