/*
 * Implements the public API by turning public enum values into internal ones and forwarding each
 * call to ActiveBoosterService. The owning plugin's name is passed as the first key. A null owner
 * returns false or zero before the service is reached.
 */
package me.norrerio.foDropBooster.api;

import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterTarget;

import org.bukkit.plugin.Plugin;

public final class DefaultFoDropBoosterApi implements FoDropBoosterApi {

    private final ActiveBoosterService activeBoosterService;

    public DefaultFoDropBoosterApi(ActiveBoosterService activeBoosterService) {
        this.activeBoosterService = activeBoosterService;
    }

    @Override
    public boolean setBoost(Plugin owner,
                            String boostId,
                            FoDropBoosterTarget target,
                            FoDropBoosterScope scope,
                            String scopeId,
                            double bonusMultiplier) {
        // A null owner has no name to key the boost by, so the call is refused here.
        if (owner == null) {
            return false;
        }
        return activeBoosterService.setExternalBoost(
                owner.getName(),
                boostId,
                toInternal(target),
                toInternal(scope),
                scopeId,
                bonusMultiplier
        );
    }

    @Override
    public boolean removeBoost(Plugin owner, String boostId) {
        if (owner == null) {
            return false;
        }
        return activeBoosterService.removeExternalBoost(owner.getName(), boostId);
    }

    @Override
    public int removeBoosts(Plugin owner) {
        if (owner == null) {
            return 0;
        }
        return activeBoosterService.removeExternalBoosts(owner.getName());
    }

    @Override
    public double teamBoostBonus(String teamId, FoDropBoosterTarget target) {
        return activeBoosterService.externalTeamBoostBonus(teamId, toInternal(target));
    }

    /**
     * Any target other than FOLEVELS_XP, including null, maps to DROPS.
     */
    private BoosterTarget toInternal(FoDropBoosterTarget target) {
        return target == FoDropBoosterTarget.FOLEVELS_XP
                ? BoosterTarget.FOLEVELS_XP
                : BoosterTarget.DROPS;
    }

    /**
     * A null scope is treated as GLOBAL. The switch covers all four public constants one-to-one,
     * so it needs no default branch.
     */
    private ActiveBoosterService.ExternalBoostScope toInternal(FoDropBoosterScope scope) {
        if (scope == null) {
            return ActiveBoosterService.ExternalBoostScope.GLOBAL;
        }
        return switch (scope) {
            case PERSONAL -> ActiveBoosterService.ExternalBoostScope.PERSONAL;
            case TEAM -> ActiveBoosterService.ExternalBoostScope.TEAM;
            case WORLD -> ActiveBoosterService.ExternalBoostScope.WORLD;
            case GLOBAL -> ActiveBoosterService.ExternalBoostScope.GLOBAL;
        };
    }
}
