/*
 * Immutable state of a running booster. Expiry, remaining time and progress are all derived from
 * startedAtMillis and durationMillis, so no end time is stored.
 */
package me.norrerio.foDropBooster.booster;

import java.util.Set;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

public record ActiveBooster(
        String id,
        String boosterId,
        BoosterTarget target,
        BoosterType type,
        UUID ownerId,
        String ownerName,
        String worldName,
        String teamId,
        String teamName,
        double multiplier,
        long startedAtMillis,
        long durationMillis,
        Set<EventFamily> enabledEvents,
        String bossbarTitle,
        BarColor bossbarColor,
        BarStyle bossbarStyle
) {

    public long expiresAtMillis() {
        return startedAtMillis + durationMillis;
    }

    /**
     * The result floors at zero, so expired turns true as soon as now reaches expiresAtMillis.
     */
    public long remainingMillis(long now) {
        return Math.max(0L, expiresAtMillis() - now);
    }

    public boolean expired(long now) {
        return remainingMillis(now) <= 0L;
    }

    /**
     * Gives the fraction of time left, clamped to 0..1. For example, 30000 ms left of 60000 ms
     * gives 0.5. A zero or negative duration returns 0 instead of dividing by it.
     */
    public double progress(long now) {
        if (durationMillis <= 0L) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, (double) remainingMillis(now) / durationMillis));
    }
}
