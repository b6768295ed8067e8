/*
 * Defines the contract that other plugins use to add, remove and query boosts. Every convenience
 * default method funnels into one of four abstract methods: setBoost, removeBoost, removeBoosts
 * and teamBoostBonus. Along the way they fill in the scope, the scope id and the target. The
 * Drop-named variants always fix the target to DROPS.
 */
package me.norrerio.foDropBooster.api;

import java.util.UUID;

import org.bukkit.plugin.Plugin;

public interface FoDropBoosterApi {

    /**
     * This is setPlayerBoost with the target fixed to DROPS.
     */
    default boolean setPlayerDropBoost(Plugin owner, String boostId, UUID playerId, double bonusMultiplier) {
        return setPlayerBoost(owner, boostId, playerId, FoDropBoosterTarget.DROPS, bonusMultiplier);
    }

    default boolean setPlayerBoost(Plugin owner,
                                   String boostId,
                                   UUID playerId,
                                   FoDropBoosterTarget target,
                                   double bonusMultiplier) {
        // A null player id is rejected here, because its string form becomes the PERSONAL scope
        // id.
        if (playerId == null) {
            return false;
        }
        return setBoost(owner, boostId, target, FoDropBoosterScope.PERSONAL, playerId.toString(), bonusMultiplier);
    }

    default boolean setTeamDropBoost(Plugin owner, String boostId, String teamId, double bonusMultiplier) {
        return setTeamBoost(owner, boostId, teamId, FoDropBoosterTarget.DROPS, bonusMultiplier);
    }

    default boolean setTeamBoost(Plugin owner,
                                 String boostId,
                                 String teamId,
                                 FoDropBoosterTarget target,
                                 double bonusMultiplier) {
        return setBoost(owner, boostId, target, FoDropBoosterScope.TEAM, teamId, bonusMultiplier);
    }

    default boolean setGlobalDropBoost(Plugin owner, String boostId, double bonusMultiplier) {
        return setGlobalBoost(owner, boostId, FoDropBoosterTarget.DROPS, bonusMultiplier);
    }

    default boolean setGlobalBoost(Plugin owner,
                                   String boostId,
                                   FoDropBoosterTarget target,
                                   double bonusMultiplier) {
        // A global boost has no scope id to pick, so an empty string is passed.
        return setBoost(owner, boostId, target, FoDropBoosterScope.GLOBAL, "", bonusMultiplier);
    }

    default boolean setWorldDropBoost(Plugin owner, String boostId, String worldName, double bonusMultiplier) {
        return setWorldBoost(owner, boostId, worldName, FoDropBoosterTarget.DROPS, bonusMultiplier);
    }

    default boolean setWorldBoost(Plugin owner,
                                  String boostId,
                                  String worldName,
                                  FoDropBoosterTarget target,
                                  double bonusMultiplier) {
        return setBoost(owner, boostId, target, FoDropBoosterScope.WORLD, worldName, bonusMultiplier);
    }

    /**
     * scopeId depends on scope. The defaults pass the player UUID string for PERSONAL, the team id
     * for TEAM, the world name for WORLD and an empty string for GLOBAL.
     */
    boolean setBoost(Plugin owner,
                     String boostId,
                     FoDropBoosterTarget target,
                     FoDropBoosterScope scope,
                     String scopeId,
                     double bonusMultiplier);

    /**
     * The scope is not checked: this removes the owner's boost with that id whatever its scope.
     */
    default boolean removeTeamBoost(Plugin owner, String boostId) {
        return removeBoost(owner, boostId);
    }

    boolean removeBoost(Plugin owner, String boostId);

    /**
     * This removes every boost of the owner, not only team ones.
     */
    default int removeTeamBoosts(Plugin owner) {
        return removeBoosts(owner);
    }

    int removeBoosts(Plugin owner);

    /**
     * This queries the team bonus with the target fixed to DROPS.
     */
    default double teamDropBoostBonus(String teamId) {
        return teamBoostBonus(teamId, FoDropBoosterTarget.DROPS);
    }

    double teamBoostBonus(String teamId, FoDropBoosterTarget target);
}
