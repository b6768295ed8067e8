/*
 * Booster definition from config: the settings that are stored on the item, plus material, glow,
 * model data, name and lore, which createBooster only uses to draw the item.
 */
package me.norrerio.foDropBooster.booster;

import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

public record BoosterProfile(
        String id,
        BoosterTarget target,
        BoosterType type,
        double multiplier,
        long durationSeconds,
        String worldName,
        Set<EventFamily> enabledEvents,
        Material material,
        boolean glow,
        int customModelData,
        String name,
        List<String> lore,
        String bossbarTitle,
        BarColor bossbarColor,
        BarStyle bossbarStyle
) {
}
