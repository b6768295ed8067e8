/*
 * Areas an external boost can cover, each mapped to an internal scope.
 */
package me.norrerio.foDropBooster.api;

public enum FoDropBoosterScope {
    PERSONAL,
    TEAM,
    GLOBAL,
    WORLD
}
