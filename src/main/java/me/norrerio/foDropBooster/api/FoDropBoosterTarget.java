/*
 * What an external boost multiplies: item drops or FoLevels XP.
 */
package me.norrerio.foDropBooster.api;

public enum FoDropBoosterTarget {
    DROPS,
    FOLEVELS_XP
}
