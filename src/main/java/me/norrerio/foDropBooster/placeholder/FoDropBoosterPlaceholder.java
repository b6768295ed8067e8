/*
 * PlaceholderAPI expansion, identifier "fodropbooster", that answers requests with a player's
 * boost multiplier from ActiveBoosterService. The key selects the display boost, the DROPS-target
 * boost, the FOLEVELS_XP-target boost or the display boost's team multiplier. An optional "_raw"
 * suffix drops the trailing "x". persist returning true keeps the expansion registered when
 * PlaceholderAPI reloads. A null player or params, or an unrecognised key, yields an empty string.
 */
package me.norrerio.foDropBooster.placeholder;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.EffectiveBoost;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoDropBoosterPlaceholder extends PlaceholderExpansion {

    private final JavaPlugin plugin;
    private final ActiveBoosterService activeBoosterService;

    public FoDropBoosterPlaceholder(JavaPlugin plugin, ActiveBoosterService activeBoosterService) {
        this.plugin = plugin;
        this.activeBoosterService = activeBoosterService;
    }

    @Override
    public String getIdentifier() {
        return "fodropbooster";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        // Reports the version declared in the plugin's description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        if (player == null || params == null) {
            return "";
        }

        // A "_raw" suffix returns the number without the trailing "x"
        boolean raw = params.toLowerCase(Locale.ROOT).endsWith("_raw");
        // The suffix is checked on a lower-cased copy but cut from the original; "_raw" is 4
        // characters, so "DropActive_RAW" becomes "DropActive". A bare "_raw" leaves an empty key,
        // which matches nothing.
        String key = raw ? params.substring(0, params.length() - 4) : params;
        if (key.equalsIgnoreCase("active")) {
            EffectiveBoost boost = activeBoosterService.displayBoost(player);
            return multiplier(boost.multiplier(), raw);
        }
        // Both spellings are aliases for the same DROPS lookup.
        if (key.equalsIgnoreCase("dropactive") || key.equalsIgnoreCase("dropsactive")) {
            EffectiveBoost boost = activeBoosterService.effective(player, BoosterTarget.DROPS, null);
            return multiplier(boost.multiplier(), raw);
        }
        // Three aliases all resolve to the same FOLEVELS_XP lookup.
        if (key.equalsIgnoreCase("xpactive") || key.equalsIgnoreCase("levelxpactive") || key.equalsIgnoreCase("folevelsactive")) {
            EffectiveBoost boost = activeBoosterService.effective(player, BoosterTarget.FOLEVELS_XP, null);
            return multiplier(boost.multiplier(), raw);
        }
        if (key.equalsIgnoreCase("teammultiplier")) {
            EffectiveBoost boost = activeBoosterService.displayBoost(player);
            // Uses the team component of the display boost, not its overall multiplier.
            return multiplier(boost.teamMultiplier(), raw);
        }
        return "";
    }

    private String multiplier(double value, boolean raw) {
        String formatted = activeBoosterService.formatMultiplier(value);
        // If formatMultiplier returns "1.5", the result is "1.5x", or "1.5" in raw mode.
        return raw ? formatted : formatted + "x";
    }
}
