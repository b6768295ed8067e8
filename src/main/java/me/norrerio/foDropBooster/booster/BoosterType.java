/*
 * Maps free-form booster type text onto one of four scopes, each constant carrying a lowercase
 * display name.
 */
package me.norrerio.foDropBooster.booster;

import java.util.Locale;

public enum BoosterType {
    PERSONAL("personal"),
    TEAM("team"),
    GLOBAL("global"),
    WORLD("world");

    private final String display;

    BoosterType(String display) {this.display = display;}

    public String display() {
        return display;
    }

    /**
     * Null, blank or unknown input falls back to PERSONAL, so this never returns null; matching
     * ignores case and surrounding spaces, e.g. " FOTeam " gives TEAM.
     */
    public static BoosterType from(String input) {
        if (input == null) {
            return PERSONAL;
        }
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "team", "foteam", "foteams" -> TEAM;
            case "global" -> GLOBAL;
            case "world", "per-world", "perworld" -> WORLD;
            default -> PERSONAL;
        };
    }
}
