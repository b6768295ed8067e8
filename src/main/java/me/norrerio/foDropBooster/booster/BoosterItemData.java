/*
 * Booster settings decoded from an item by BoosterItemService.read, with the duration in seconds
 * and the multiplier and duration already clamped to at least one.
 */
package me.norrerio.foDropBooster.booster;

import java.util.Set;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

public record BoosterItemData(
        String boosterId,
        BoosterTarget target,
        BoosterType type,
        double multiplier,
        long durationSeconds,
        String worldName,
        Set<EventFamily> enabledEvents,
        String bossbarTitle,
        BarColor bossbarColor,
        BarStyle bossbarStyle
) {
}
