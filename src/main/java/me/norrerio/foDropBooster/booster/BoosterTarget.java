/*
 * Internal boost targets. Each has a key and a display label, and the label fills the {target}
 * placeholder on items.
 */
package me.norrerio.foDropBooster.booster;

import java.util.Locale;

public enum BoosterTarget {
    DROPS("drops", "Drops"),
    FOLEVELS_XP("folevels_xp", "FoLevels XP");

    private final String key;
    private final String display;

    BoosterTarget(String key, String display) {
        this.key = key;
        this.display = display;
    }

    public String key() {
        return key;
    }

    public String display() {
        return display;
    }

    public boolean isFoLevels() {
        return this == FOLEVELS_XP;
    }

    /**
     * Lenient parser: input is trimmed and lower-cased, then matched against the aliases. " Levels
     * " and "FOLEVELS_XP" both give FOLEVELS_XP, so constant names written to items read back
     * correctly. Null, blank or any other text gives DROPS.
     */
    public static BoosterTarget from(String input) {
        if (input == null || input.isBlank()) {
            return DROPS;
        }
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "xp", "level", "levels", "level-xp", "levelxp", "folevels", "folevels-xp", "folevels_xp" -> FOLEVELS_XP;
            default -> DROPS;
        };
    }
}
