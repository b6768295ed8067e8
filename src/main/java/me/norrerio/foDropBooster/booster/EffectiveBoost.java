/*
 * Immutable snapshot of the boost applying to a player for one target: the combined multiplier
 * with its booster and team parts, bossbar presentation, and the boosters behind it.
 */
package me.norrerio.foDropBooster.booster;

import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

public record EffectiveBoost(
        double multiplier,
        BoosterTarget target,
        double boosterMultiplier,
        double teamMultiplier,
        int onlineTeamMembers,
        double progress,
        long remainingSeconds,
        String bossbarTitle,
        BarColor bossbarColor,
        BarStyle bossbarStyle,
        List<ActiveBooster> boosters
) {
    /**
     * Neutral value with multiplier 1.0, no boosters and an empty title, so active() reports
     * false.
     */
    public static EffectiveBoost none() {
        return new EffectiveBoost(1.0D, BoosterTarget.DROPS, 1.0D, 1.0D, 0, 0.0D, 0L, "", BarColor.GREEN, BarStyle.SEGMENTED_10, List.of());
    }

    /**
     * Only a multiplier strictly above 1.0 counts; exactly 1.0 or less means no boost.
     */
    public boolean active() {
        return multiplier > 1.0D;
    }
}
