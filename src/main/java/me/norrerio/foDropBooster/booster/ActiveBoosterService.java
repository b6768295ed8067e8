/*
 * Tracks timed boosters activated from items and works out, per player, the combined multiplier
 * for drops or FoLevels XP. Activation checks world, team and conflict rules, stores the booster
 * in an insertion-ordered map and writes the whole map to the YAML file held by ConfigManager. A
 * repeating task prunes expired boosters and messages online owners of expired personal ones.
 * effective() combines matching timed boosters with a passive team multiplier and externally
 * registered bonuses. It caches each result until the earliest expiry, a change in stacking mode
 * or an invalidate call. start() must run before use so persisted boosters are loaded, and
 * shutdown() saves the final state.
 */
package me.norrerio.foDropBooster.booster;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.hook.FoTeamsHook;
import me.norrerio.foDropBooster.message.MessageService;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ActiveBoosterService {

    /**
     * Lifetime of a cached team lookup. For example, a lookup at t=1000 ms is reused for calls
     * before t=1250 ms, so many effective() calls in one tick hit the teams hook once.
     */
    private static final long TEAM_LOOKUP_CACHE_MILLIS = 250L;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final FoTeamsHook foTeamsHook;
    /**
     * Keyed by booster id. Insertion order follows load and activation order, and applicable()
     * walks this order, so it is also the order of boosters in stacked results.
     */
    private final Map<String, ActiveBooster> active = new LinkedHashMap<>();
    /**
     * Bonuses registered through setExternalBoost, keyed by normalized owner and boost id. save()
     * writes only the active map, so these exist only in memory.
     */
    private final Map<ExternalBoostKey, ExternalBoost> externalBoosts = new HashMap<>();
    /**
     * Resolved boosts per lookup key. Entries leave through invalidate/invalidateAll, or become
     * unusable once CachedBoost.valid fails.
     */
    private final Map<CacheKey, CachedBoost> effectiveCache = new HashMap<>();
    /**
     * Short-lived team lookups per player, including "no team" results stored as null.
     */
    private final Map<UUID, CachedTeamInfo> teamInfoCache = new HashMap<>();
    /**
     * Handle of the repeating cleanup task; null until start() runs.
     */
    private BukkitTask cleanupTask;

    public ActiveBoosterService(JavaPlugin plugin, ConfigManager configManager, MessageService messages, FoTeamsHook foTeamsHook) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.foTeamsHook = foTeamsHook;
    }

    /**
     * Loading first means the timer's first run, 20 ticks later and then every 20 ticks, already
     * sees persisted boosters. Only this timer path passes true, so only it sends expiry messages.
     */
    public void start() {
        load();
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> cleanup(true), 20L, 20L);
    }

    /**
     * The task is cancelled before saving, so no cleanup run can change the map after the final
     * write.
     */
    public void shutdown() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        save();
    }

    /**
     * load() replaces the in-memory map with the file contents. Both caches are cleared because
     * they hold results built from the old booster objects. cleanup(false) then drops anything
     * that expired, without messaging owners.
     */
    public void reload() {
        load();
        invalidateAll();
        cleanup(false);
    }

    /**
     * Returns a failure with a reason key at the first failed check, in this order: FoLevels
     * availability, disabled world, team requirements, then conflicts. The opening cleanup removes
     * and saves expired boosters before the new one is stored.
     */
    public ActivationResult activate(Player player, BoosterItemData data) {
        cleanup(false);
        if (data.target().isFoLevels() && !foLevelsAvailable()) {
            return ActivationResult.fail("folevels-required");
        }

        // For non-world boosters this is "", so the disabled-world check only ever sees a real
        // world name for WORLD boosters.
        String worldName = resolveWorld(player, data);
        if (data.type() == BoosterType.WORLD && configManager.isWorldDisabled(worldName)) {
            return ActivationResult.fail("disabled-world");
        }

        FoTeamsHook.TeamInfo teamInfo = null;
        // Team boosters need both a working teams hook and a team for the activating player; their
        // team id and name are copied into the booster.
        if (data.type() == BoosterType.TEAM) {
            if (!foTeamsHook.available()) {
                return ActivationResult.fail("teams-unavailable");
            }
            teamInfo = foTeamsHook.teamOf(player).orElse(null);
            if (teamInfo == null) {
                return ActivationResult.fail("no-team");
            }
        }

        // For non-team boosters the player's current team is still looked up, so conflicts() can
        // match team-scoped active boosters against it. A player with no team yields "", which
        // matches no team booster.
        String conflictTeamId = teamInfo == null
            ? currentTeam(player).map(FoTeamsHook.TeamInfo::id).orElse("")
            : teamInfo.id();

        // This check is skipped when stacking is enabled, so any number of boosters may then
        // overlap.
        if (!configManager.stackBoosters() && conflicts(player, data.target(), data.type(), worldName, conflictTeamId)) {
            return ActivationResult.fail("active-exists");
        }

        long now = System.currentTimeMillis();
        String storedTeamId = teamInfo == null ? "" : teamInfo.id();
        // The owner id and name are kept only for PERSONAL and TEAM boosters, and the world name
        // only for WORLD boosters. The other fields get null or "". Duration turns seconds into
        // milliseconds, e.g. 600 s becomes 600000 ms.
        ActiveBooster booster = new ActiveBooster(
            UUID.randomUUID().toString(),
            data.boosterId(),
            data.target(),
            data.type(),
            data.type() == BoosterType.PERSONAL || data.type() == BoosterType.TEAM ? player.getUniqueId() : null,
            data.type() == BoosterType.PERSONAL || data.type() == BoosterType.TEAM ? player.getName() : "",
            data.type() == BoosterType.WORLD ? worldName : "",
            storedTeamId,
            teamInfo == null ? "" : teamInfo.name(),
            data.multiplier(),
            now,
            data.durationSeconds() * 1000L,
            data.enabledEvents(),
            data.bossbarTitle(),
            data.bossbarColor(),
            data.bossbarStyle()
        );
        // Each activation clears every cached result and rewrites the file, so a restart right
        // after activation keeps the booster.
        active.put(booster.id(), booster);
        invalidateAll();
        save();
        return ActivationResult.success(booster);
    }

    /**
     * Drops lookup filtered by event family; the other entry points pass null, which skips both
     * the config check and the per-booster event filter.
     */
    public EffectiveBoost effective(Player player, EventFamily family) {
        return effective(player, BoosterTarget.DROPS, family);
    }

    public EffectiveBoost effectiveLevelXp(Player player) {
        return effective(player, BoosterTarget.FOLEVELS_XP, null);
    }

    /**
     * Chooses one of the two targets for display. A result with no active multiplier loses. Next,
     * a result backed by timed boosters beats one with only passive multipliers. If both have only
     * passive multipliers, drops wins. Otherwise the one ending sooner wins, e.g. drops at 120 s
     * against levels at 300 s returns drops.
     */
    public EffectiveBoost displayBoost(Player player) {
        EffectiveBoost drops = effective(player, BoosterTarget.DROPS, null);
        EffectiveBoost levels = effective(player, BoosterTarget.FOLEVELS_XP, null);
        if (!drops.active()) {
            return levels;
        }
        if (!levels.active()) {
            return drops;
        }
        if (drops.boosters().isEmpty() && !levels.boosters().isEmpty()) {
            return levels;
        }
        if (!drops.boosters().isEmpty() && levels.boosters().isEmpty()) {
            return drops;
        }
        if (drops.boosters().isEmpty()) {
            return drops;
        }
        return drops.remainingSeconds() <= levels.remainingSeconds() ? drops : levels;
    }

    /**
     * Resolution order: guards, cache lookup, passive multiplier, then one of three paths: passive
     * only, single best boosters when stacking is off, or the product of all matching boosters
     * when it is on. Each path stores its result in the cache before converting it for the current
     * time.
     */
    public EffectiveBoost effective(Player player, BoosterTarget target, EventFamily family) {
        // A null player or a family disabled in config yields no boost; a null family skips the
        // family check.
        if (player == null || family != null && !configManager.isEventEnabled(family)) {
            return EffectiveBoost.none();
        }

        String worldName = player.getWorld().getName();
        if (configManager.isWorldDisabled(worldName)) {
            return EffectiveBoost.none();
        }

        if (target.isFoLevels() && !foLevelsAvailable()) {
            return EffectiveBoost.none();
        }

        long now = System.currentTimeMillis();
        boolean stackBoosters = configManager.stackBoosters();
        boolean teamBoostersStackWithOtherBoosters = configManager.teamBoostersStackWithOtherBoosters();
        // The team comes from the 250 ms lookup cache, so team membership changes show up after at
        // most that delay unless invalidate is called.
        FoTeamsHook.TeamInfo teamInfo = cachedCurrentTeam(player, now);
        String teamId = teamInfo == null ? "" : teamInfo.id();
        int onlineTeamMembers = teamInfo == null ? 0 : teamInfo.onlineMembers();
        // The world name is lowercased, so case variants share a key. Online member count is part
        // of the key, so a member joining or leaving leads to a fresh computation instead of a
        // stale team multiplier.
        CacheKey key = new CacheKey(player.getUniqueId(), worldName.toLowerCase(Locale.ROOT), teamId, onlineTeamMembers, target, family);
        CachedBoost cached = effectiveCache.get(key);
        // A cached result is used only while stacking mode is unchanged and before its earliest
        // booster expiry.
        if (cached != null && cached.valid(now, stackBoosters)) {
            return cached.toEffective(now);
        }

        // The passive part is the hidden team multiplier plus external bonuses, never below 1.0.
        double passiveTeamMultiplier = passiveMultiplier(player, onlineTeamMembers, teamId, target);
        List<ActiveBooster> applicable = applicable(player, target, family, now, teamId);
        // The "none" result has no expiry, so it stays cached until an invalidate call, such as
        // the one each activation makes.
        if (applicable.isEmpty() && passiveTeamMultiplier <= 1.0) {
            CachedBoost none = CachedBoost.none(target, stackBoosters);
            effectiveCache.put(key, none);
            return none.toEffective(now);
        }
        if (applicable.isEmpty()) {
            // Passive only: the booster part is 1.0 and the whole multiplier is the team part.
            // Because the booster list is empty, toEffective reports full progress and zero
            // seconds left.
            CachedBoost resolved = new CachedBoost(
                passiveTeamMultiplier,
                target,
                1.0,
                passiveTeamMultiplier,
                onlineTeamMembers,
                configManager.teamBossbarTitle(target),
                configManager.globalBossbarColor(),
                configManager.globalBossbarStyle(),
                List.of(),
                Long.MAX_VALUE,
                stackBoosters
            );
            effectiveCache.put(key, resolved);
            return resolved.toEffective(now);
        }
        // Without stacking, at most one non-team and one team booster are used, each picked as the
        // highest multiplier.
        if (!stackBoosters) {
            ActiveBooster bestBooster = bestNonTeamBooster(applicable);
            ActiveBooster bestTeamBooster = bestTeamBooster(applicable);
            // The team booster is used when config lets team boosters stack with others, or when
            // no non-team booster matched.
            boolean includeTeamBooster = bestTeamBooster != null && (teamBoostersStackWithOtherBoosters || bestBooster == null);
            List<ActiveBooster> selectedBoosters = selectedBoosters(bestBooster, includeTeamBooster ? bestTeamBooster : null);
            if (selectedBoosters.isEmpty() && passiveTeamMultiplier <= 1.0) {
                return EffectiveBoost.none();
            }
            // Bar title, colour and style come from the best non-team booster, falling back to the
            // team booster and then to config defaults.
            ActiveBooster titleBooster = bestBooster == null ? bestTeamBooster : bestBooster;
            double boosterMultiplier = bestBooster == null ? 1.0 : bestBooster.multiplier();
            double teamMultiplier = passiveTeamMultiplier * (includeTeamBooster ? bestTeamBooster.multiplier() : 1.0);
            // Worked example: personal booster 2.0, included team booster 1.5 and passive 1.2 give
            // a team part of 1.2*1.5=1.8 and a total of 2.0*1.8=3.6. The entry expires with the
            // earlier of the two selected boosters.
            CachedBoost resolved = new CachedBoost(
                boosterMultiplier * teamMultiplier,
                target,
                boosterMultiplier,
                teamMultiplier,
                onlineTeamMembers,
                titleBooster == null ? configManager.teamBossbarTitle(target) : titleBooster.bossbarTitle(),
                titleBooster == null ? configManager.globalBossbarColor() : titleBooster.bossbarColor(),
                titleBooster == null ? configManager.globalBossbarStyle() : titleBooster.bossbarStyle(),
                selectedBoosters,
                earliestExpiresAt(selectedBoosters),
                false
            );
            effectiveCache.put(key, resolved);
            return resolved.toEffective(now);
        }

        // Stacking mode multiplies every matching booster. Team boosters are dropped when they may
        // not mix with others and a non-team booster exists. For example, global 2.0 and personal
        // 1.5 give a booster part of 3.0.
        double boosterMultiplier = 1.0;
        double timedTeamMultiplier = 1.0;
        long expiresAt = Long.MAX_VALUE;
        // Computed over all matching boosters before the loop, so skipping team boosters does not
        // depend on where they sit in the list.
        boolean hasNonTeamBooster = applicable.stream().anyMatch(booster -> booster.type() != BoosterType.TEAM);
        List<ActiveBooster> selectedBoosters = new ArrayList<>();
        for (ActiveBooster booster : applicable) {
            if (booster.type() == BoosterType.TEAM) {
                if (!teamBoostersStackWithOtherBoosters && hasNonTeamBooster) {
                    continue;
                }
                timedTeamMultiplier *= booster.multiplier();
            } else {
                boosterMultiplier *= booster.multiplier();
            }
            // Only boosters that were actually used lower the expiry, so a skipped team booster
            // ending sooner does not shorten the cache life.
            expiresAt = Math.min(expiresAt, booster.expiresAtMillis());
            selectedBoosters.add(booster);
        }
        double teamMultiplier = passiveTeamMultiplier * timedTeamMultiplier;
        // Stacked results use the config bar title, colour and style rather than any single
        // booster's, since several boosters contribute.
        CachedBoost resolved = new CachedBoost(
            boosterMultiplier * teamMultiplier,
            target,
            boosterMultiplier,
            teamMultiplier,
            onlineTeamMembers,
            configManager.bossbarTitle(target),
            configManager.globalBossbarColor(),
            configManager.globalBossbarStyle(),
            List.copyOf(selectedBoosters),
            expiresAt,
            true
        );
        effectiveCache.put(key, resolved);
        return resolved.toEffective(now);
    }

    /**
     * Drops every cached result and the team lookup for one player, so the next effective() call
     * for them recomputes from current state.
     */
    public void invalidate(Player player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUniqueId();
        effectiveCache.keySet().removeIf(key -> key.playerId().equals(playerId));
        teamInfoCache.remove(playerId);
    }

    public void invalidateAll() {
        effectiveCache.clear();
        teamInfoCache.clear();
    }

    /**
     * Expired entries are pruned first, without messages. The returned list is a new ArrayList, so
     * callers can modify it without touching the service's map.
     */
    public List<ActiveBooster> activeBoosters() {
        cleanup(false);
        return new ArrayList<>(active.values());
    }

    /**
     * An exact id match removes one booster. Otherwise every id starting with the input, ignoring
     * case, is removed; e.g. "ab" removes all ids beginning "ab". Returns the number removed and
     * saves only when it is above zero.
     */
    public int removeById(String id) {
        if (id == null || id.isBlank()) {
            return 0;
        }
        ActiveBooster removed = active.remove(id);
        if (removed == null) {
            String prefix = id.toLowerCase(Locale.ROOT);
            List<String> matches = active.keySet().stream()
                .filter(key -> key.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
            matches.forEach(active::remove);
            if (!matches.isEmpty()) {
                invalidateAll();
                save();
            }
            return matches.size();
        }
        invalidateAll();
        save();
        return 1;
    }

    /**
     * "all" removes every global booster, otherwise ids with the given prefix. target must be
     * non-null because it is dereferenced.
     */
    public int removeGlobal(String target) {
        return removeIf(booster -> booster.type() == BoosterType.GLOBAL
            && (target.equalsIgnoreCase("all") || booster.id().toLowerCase(Locale.ROOT).startsWith(target.toLowerCase(Locale.ROOT))));
    }

    /**
     * Matches WORLD boosters by exact world name, ignoring case, or all of them for "all".
     */
    public int removeWorld(String target) {
        return removeIf(booster -> booster.type() == BoosterType.WORLD
            && (target.equalsIgnoreCase("all") || booster.worldName().equalsIgnoreCase(target)));
    }

    /**
     * A personal booster matches by owner name ignoring case, or by owner UUID when the input
     * parses as one. Input that is not a UUID simply fails that last check.
     */
    public int removePersonal(String target) {
        return removeIf(booster -> {
            if (booster.type() != BoosterType.PERSONAL) {
                return false;
            }
            if (target.equalsIgnoreCase("all")) {
                return true;
            }
            if (booster.ownerName().equalsIgnoreCase(target)) {
                return true;
            }
            try {
                return booster.ownerId() != null && booster.ownerId().equals(UUID.fromString(target));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
        });
    }

    /**
     * A team booster matches by id prefix, exact team id or exact team name, all ignoring case.
     */
    public int removeTeam(String target) {
        String normalized = target.toLowerCase(Locale.ROOT);
        return removeIf(booster -> booster.type() == BoosterType.TEAM
            && (target.equalsIgnoreCase("all")
            || booster.id().toLowerCase(Locale.ROOT).startsWith(normalized)
            || booster.teamId().equalsIgnoreCase(target)
            || booster.teamName().equalsIgnoreCase(target)));
    }

    /**
     * Registers or replaces a bonus that is added, not multiplied, to the hidden team multiplier
     * in passiveMultiplier. For example, 1.2 plus a bonus of 0.3 gives 1.5. Rejects blank owner or
     * id, a non-global scope without a usable scope id, and bonuses that are zero, negative, NaN
     * or infinite. Personal scope ids must parse as UUIDs.
     */
    public boolean setExternalBoost(
        String ownerName,
        String boostId,
        BoosterTarget target,
        ExternalBoostScope scope,
        String scopeId,
        double bonusMultiplier
    ) {
        String normalizedOwner = normalizeExternalKey(ownerName);
        String normalizedBoostId = normalizeExternalKey(boostId);
        ExternalBoostScope resolvedScope = scope == null ? ExternalBoostScope.GLOBAL : scope;
        String normalizedScopeId = normalizeScopeId(resolvedScope, scopeId);
        if (normalizedOwner.isBlank() || normalizedBoostId.isBlank() || (resolvedScope != ExternalBoostScope.GLOBAL && normalizedScopeId.isBlank()) || bonusMultiplier <= 0.0 || !Double.isFinite(bonusMultiplier)) {
            return false;
        }

        ExternalBoostKey key = new ExternalBoostKey(normalizedOwner, normalizedBoostId);
        ExternalBoost boost = new ExternalBoost(
            normalizedOwner,
            normalizedBoostId,
            target == null ? BoosterTarget.DROPS : target,
            resolvedScope,
            normalizedScopeId,
            bonusMultiplier
        );
        // Record equality compares all fields, so re-registering an identical boost leaves the
        // cache intact. A first registration compares against null and does clear it.
        ExternalBoost previous = externalBoosts.put(key, boost);
        if (!boost.equals(previous)) {
            invalidateAll();
        }
        return true;
    }

    /**
     * Lookup uses the same normalization as registration, so owner and id match regardless of case
     * and surrounding spaces.
     */
    public boolean removeExternalBoost(String ownerName, String boostId) {
        String normalizedOwner = normalizeExternalKey(ownerName);
        String normalizedBoostId = normalizeExternalKey(boostId);
        if (normalizedOwner.isBlank() || normalizedBoostId.isBlank()) {
            return false;
        }
        ExternalBoost removed = externalBoosts.remove(new ExternalBoostKey(normalizedOwner, normalizedBoostId));
        if (removed != null) {
            invalidateAll();
            return true;
        }
        return false;
    }

    /**
     * Removes every boost for one owner by collecting keys first, then removing them, so the key
     * set is not changed while it is streamed.
     */
    public int removeExternalBoosts(String ownerName) {
        String normalizedOwner = normalizeExternalKey(ownerName);
        if (normalizedOwner.isBlank()) {
            return 0;
        }
        List<ExternalBoostKey> matches = externalBoosts.keySet().stream()
            .filter(key -> key.ownerName().equals(normalizedOwner))
            .toList();
        matches.forEach(externalBoosts::remove);
        if (!matches.isEmpty()) {
            invalidateAll();
        }
        return matches.size();
    }

    /**
     * Sums only TEAM-scoped bonuses for this team and target. Global, personal and world bonuses
     * that effective() would add are left out here.
     */
    public double externalTeamBoostBonus(String teamId, BoosterTarget target) {
        if (teamId == null || teamId.isBlank()) {
            return 0.0;
        }
        BoosterTarget resolvedTarget = target == null ? BoosterTarget.DROPS : target;
        double bonus = 0.0;
        for (ExternalBoost boost : externalBoosts.values()) {
            if (boost.target() != resolvedTarget || boost.scope() != ExternalBoostScope.TEAM || !boost.scopeId().equalsIgnoreCase(teamId)) {
                continue;
            }
            bonus += boost.bonusMultiplier();
        }
        return Math.max(0.0, bonus);
    }

    public String formatMultiplier(double multiplier) {
        return FormatUtil.multiplier(multiplier, configManager.numberFormat());
    }

    /**
     * An empty or missing booster title falls back to the config title for the target.
     */
    public String formatActiveTitle(Player player, EffectiveBoost boost) {
        String template = boost.bossbarTitle() == null || boost.bossbarTitle().isBlank()
            ? configManager.bossbarTitle(boost.target())
            : boost.bossbarTitle();
        // When both the booster part and the team part exceed 1.0, a plain "{multiplier}x" becomes
        // the split form, e.g. "2x & 1.5x", unless the template already uses {multiplier_parts}.
        // This rewrite must happen before the replace chain below.
        if (boost.boosterMultiplier() > 1.0 && boost.teamMultiplier() > 1.0 && !template.contains("{multiplier_parts}")) {
            template = template.replace("{multiplier}x", "{multiplier_parts}");
        }
        return template
            .replace("{multiplier_parts}", multiplierParts(boost))
            .replace("{target}", boost.target().display())
            .replace("{total_multiplier}", formatMultiplier(boost.multiplier()))
            .replace("{booster_multiplier}", formatMultiplier(boost.boosterMultiplier()))
            .replace("{team_multiplier}", formatMultiplier(boost.teamMultiplier()))
            .replace("{online_team_members}", Integer.toString(boost.onlineTeamMembers()))
            .replace("{multiplier}", formatMultiplier(boost.multiplier()))
            .replace("{time}", FormatUtil.duration(boost.remainingSeconds()))
            .replace("{count}", Integer.toString(boost.boosters().size()))
            .replace("{player}", player.getName())
            .replace("{world}", player.getWorld().getName())
            .replace("{team}", activeTeamName(boost));
    }

    /**
     * Ids are collected before removal so the map is not changed while its values are being
     * streamed.
     */
    private int removeIf(Predicate<ActiveBooster> predicate) {
        List<String> matches = active.values().stream()
            .filter(predicate)
            .map(ActiveBooster::id)
            .toList();
        matches.forEach(active::remove);
        if (!matches.isEmpty()) {
            invalidateAll();
            save();
        }
        return matches.size();
    }

    /**
     * An incoming GLOBAL booster conflicts with any unexpired booster of the same target, whatever
     * its scope. Other types only conflict with boosters that apply to this player, checked
     * against the booster's world for WORLD items and against the player's current world
     * otherwise.
     */
    private boolean conflicts(Player player, BoosterTarget target, BoosterType type, String worldName, String teamId) {
        long now = System.currentTimeMillis();
        if (type == BoosterType.GLOBAL) {
            return active.values().stream()
                .anyMatch(booster -> booster.target() == target && !booster.expired(now) && !canCoexistWithTeamBooster(type, booster.type()));
        }

        String conflictWorld = type == BoosterType.WORLD ? worldName : player.getWorld().getName();
        return active.values().stream()
            .anyMatch(booster -> booster.target() == target
                && !booster.expired(now)
                && appliesToPlayer(booster, player, conflictWorld, teamId)
                && !canCoexistWithTeamBooster(type, booster.type()));
    }

    /**
     * True exactly when one side is a team booster and the other is not. So a team and a non-team
     * booster may coexist, while two team boosters, or two non-team boosters, conflict.
     */
    private boolean canCoexistWithTeamBooster(BoosterType incomingType, BoosterType activeType) {
        return (incomingType == BoosterType.TEAM) ^ (activeType == BoosterType.TEAM);
    }

    /**
     * Scope matching mirrors appliesToPlayer but always uses the player's current world. Results
     * keep the active map's order.
     */
    private List<ActiveBooster> applicable(Player player, BoosterTarget target, EventFamily family, long now, String teamId) {
        List<ActiveBooster> applicable = new ArrayList<>();
        String worldName = player.getWorld().getName();
        for (ActiveBooster booster : active.values()) {
            if (booster.target() != target || booster.expired(now) || family != null && !booster.enabledEvents().contains(family)) {
                continue;
            }
            if (booster.type() == BoosterType.GLOBAL) {
                applicable.add(booster);
            } else if (booster.type() == BoosterType.PERSONAL && player.getUniqueId().equals(booster.ownerId())) {
                applicable.add(booster);
            } else if (booster.type() == BoosterType.WORLD && booster.worldName().equalsIgnoreCase(worldName)) {
                applicable.add(booster);
            } else if (booster.type() == BoosterType.TEAM && !teamId.isBlank() && booster.teamId().equalsIgnoreCase(teamId)) {
                applicable.add(booster);
            }
        }
        return applicable;
    }

    private boolean appliesToPlayer(ActiveBooster booster, Player player, String worldName, String teamId) {
        return switch (booster.type()) {
            case GLOBAL -> true;
            case PERSONAL -> player.getUniqueId().equals(booster.ownerId());
            case WORLD -> booster.worldName().equalsIgnoreCase(worldName);
            case TEAM -> !teamId.isBlank() && booster.teamId().equalsIgnoreCase(teamId);
        };
    }

    /**
     * Highest multiplier wins; on a tie the one expiring later wins.
     */
    private ActiveBooster bestNonTeamBooster(List<ActiveBooster> boosters) {
        return boosters.stream()
            .filter(booster -> booster.type() != BoosterType.TEAM)
            .max(Comparator.comparingDouble(ActiveBooster::multiplier).thenComparingLong(ActiveBooster::expiresAtMillis))
            .orElse(null);
    }

    private ActiveBooster bestTeamBooster(List<ActiveBooster> boosters) {
        return boosters.stream()
            .filter(booster -> booster.type() == BoosterType.TEAM)
            .max(Comparator.comparingDouble(ActiveBooster::multiplier).thenComparingLong(ActiveBooster::expiresAtMillis))
            .orElse(null);
    }

    private List<ActiveBooster> selectedBoosters(ActiveBooster primaryBooster, ActiveBooster teamBooster) {
        List<ActiveBooster> selected = new ArrayList<>(2);
        if (primaryBooster != null) {
            selected.add(primaryBooster);
        }
        if (teamBooster != null) {
            selected.add(teamBooster);
        }
        return selected;
    }

    /**
     * Long.MAX_VALUE for an empty list means the cached entry never expires by time.
     */
    private long earliestExpiresAt(List<ActiveBooster> boosters) {
        long expiresAt = Long.MAX_VALUE;
        for (ActiveBooster booster : boosters) {
            expiresAt = Math.min(expiresAt, booster.expiresAtMillis());
        }
        return expiresAt;
    }

    /**
     * Returns the passive DROPS multiplier, which includes external bonuses of every scope, with
     * 1.0 for a null player.
     */
    public double teamMultiplier(Player player) {
        if (player == null) {
            return 1.0;
        }
        FoTeamsHook.TeamInfo teamInfo = cachedCurrentTeam(player, System.currentTimeMillis());
        return passiveMultiplier(
            player,
            teamInfo == null ? 0 : teamInfo.onlineMembers(),
            teamInfo == null ? "" : teamInfo.id(),
            BoosterTarget.DROPS
        );
    }

    private Optional<FoTeamsHook.TeamInfo> currentTeam(Player player) {
        return foTeamsHook.teamOf(player);
    }

    /**
     * A missing team is cached as null too, so players without a team are not looked up again for
     * 250 ms.
     */
    private FoTeamsHook.TeamInfo cachedCurrentTeam(Player player, long now) {
        UUID playerId = player.getUniqueId();
        CachedTeamInfo cached = teamInfoCache.get(playerId);
        if (cached != null && cached.valid(now)) {
            return cached.teamInfo();
        }

        FoTeamsHook.TeamInfo teamInfo = currentTeam(player).orElse(null);
        teamInfoCache.put(playerId, new CachedTeamInfo(teamInfo, now + TEAM_LOOKUP_CACHE_MILLIS));
        return teamInfo;
    }

    /**
     * Example: per-member 0.05 with 4 online gives 1.2, plus an external bonus of 0.3 gives 1.5.
     * The 1.0 floor keeps the result from going below no boost.
     */
    private double passiveMultiplier(Player player, int onlineMembers, String teamId, BoosterTarget target) {
        return Math.max(1.0, hiddenTeamMultiplier(onlineMembers) + externalBoostBonus(player, teamId, target));
    }

    /**
     * The result is clamped to between 1.0 and the configured cap. For example, 10 members at 0.1
     * each give 2.0, which a cap of 1.5 cuts down to 1.5. A cap below 1.0 yields 1.0.
     */
    private double hiddenTeamMultiplier(int onlineMembers) {
        if (!configManager.teamMultiplierEnabled()) {
            return 1.0;
        }
        if (onlineMembers <= 0) {
            return 1.0;
        }
        double multiplier = 1.0 + configManager.teamMultiplierPerOnlineMember() * onlineMembers;
        return Math.max(1.0, Math.min(configManager.teamMultiplierCap(), multiplier));
    }

    /**
     * Trims and lowercases with the root locale so keys match regardless of case and spacing; null
     * becomes "".
     */
    private String normalizeExternalKey(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Global scope never stores an id. Personal ids are rewritten to the UUID's standard string
     * form, or "" when unparseable, which setExternalBoost then rejects. Team and world ids are
     * only trimmed.
     */
    private String normalizeScopeId(ExternalBoostScope scope, String scopeId) {
        if (scope == ExternalBoostScope.GLOBAL) {
            return "";
        }
        if (scopeId == null || scopeId.isBlank()) {
            return "";
        }
        String normalized = scopeId.trim();
        if (scope == ExternalBoostScope.PERSONAL) {
            try {
                return UUID.fromString(normalized).toString();
            } catch (IllegalArgumentException exception) {
                return "";
            }
        }
        return normalized;
    }

    /**
     * Adds up every bonus for the target whose scope matches the player's UUID string, team id or
     * current world, plus all global ones.
     */
    private double externalBoostBonus(Player player, String teamId, BoosterTarget target) {
        if (player == null) {
            return 0.0;
        }
        BoosterTarget resolvedTarget = target == null ? BoosterTarget.DROPS : target;
        String playerId = player.getUniqueId().toString();
        String worldName = player.getWorld().getName();
        double bonus = 0.0;
        for (ExternalBoost boost : externalBoosts.values()) {
            if (boost.target() != resolvedTarget || !appliesExternalBoost(boost, playerId, teamId, worldName)) {
                continue;
            }
            bonus += boost.bonusMultiplier();
        }
        return Math.max(0.0, bonus);
    }

    /**
     * Comparisons ignore case. A blank team id matches no team-scoped bonus, so players without a
     * team get none of those.
     */
    private boolean appliesExternalBoost(ExternalBoost boost, String playerId, String teamId, String worldName) {
        return switch (boost.scope()) {
            case GLOBAL -> true;
            case PERSONAL -> boost.scopeId().equalsIgnoreCase(playerId);
            case TEAM -> teamId != null && !teamId.isBlank() && boost.scopeId().equalsIgnoreCase(teamId);
            case WORLD -> worldName != null && boost.scopeId().equalsIgnoreCase(worldName);
        };
    }

    /**
     * Lists only the parts above 1.0, joined with " & ". It falls back to the total multiplier
     * when neither part is above 1.0.
     */
    private String multiplierParts(EffectiveBoost boost) {
        boolean hasBooster = boost.boosterMultiplier() > 1.0;
        boolean hasTeam = boost.teamMultiplier() > 1.0;
        if (hasBooster && hasTeam) {
            return formatMultiplier(boost.boosterMultiplier()) + "x & " + formatMultiplier(boost.teamMultiplier()) + "x";
        }
        if (hasBooster) {
            return formatMultiplier(boost.boosterMultiplier()) + "x";
        }
        if (hasTeam) {
            return formatMultiplier(boost.teamMultiplier()) + "x";
        }
        return formatMultiplier(boost.multiplier()) + "x";
    }

    /**
     * Uses the first team booster with a non-blank name in the result's list; "" when none is
     * present.
     */
    private String activeTeamName(EffectiveBoost boost) {
        for (ActiveBooster booster : boost.boosters()) {
            if (booster.type() == BoosterType.TEAM && booster.teamName() != null && !booster.teamName().isBlank()) {
                return booster.teamName();
            }
        }
        return "";
    }

    /**
     * A world booster item may name its world; otherwise the activating player's current world is
     * used.
     */
    private String resolveWorld(Player player, BoosterItemData data) {
        if (data.type() != BoosterType.WORLD) {
            return "";
        }
        if (data.worldName() != null && !data.worldName().isBlank()) {
            return data.worldName();
        }
        World world = player.getWorld();
        return world == null ? "" : world.getName();
    }

    /**
     * Expired boosters are collected before removal. Saving and invalidation happen only when
     * something expired, so the every-second timer usually returns without writing the file.
     */
    private void cleanup(boolean notifyPersonal) {
        long now = System.currentTimeMillis();
        List<ActiveBooster> expired = active.values().stream()
            .filter(booster -> booster.expired(now))
            .toList();
        if (expired.isEmpty()) {
            return;
        }

        for (ActiveBooster booster : expired) {
            active.remove(booster.id());
            // Only the timer path messages owners, and only for personal boosters whose owner is
            // online.
            if (notifyPersonal && booster.type() == BoosterType.PERSONAL && booster.ownerId() != null) {
                Player player = Bukkit.getPlayer(booster.ownerId());
                if (player != null) {
                    messages.send(player, "expired");
                }
            }
        }
        invalidateAll();
        save();
    }

    /**
     * Clears the map even if the file has no "active" section, leaving it empty. Each key under
     * that section is used as the booster id. Invalid or missing values are replaced: owner id
     * becomes null, multiplier is at least 1.0, duration is at least 1 ms, and start time defaults
     * to now.
     */
    private void load() {
        active.clear();
        YamlConfiguration file = configManager.active();
        ConfigurationSection section = file.getConfigurationSection("active");
        if (section == null) {
            return;
        }

        for (String id : section.getKeys(false)) {
            String path = "active." + id + ".";
            UUID ownerId = parseUuid(file.getString(path + "owner-id", ""));
            ActiveBooster booster = new ActiveBooster(
                id,
                file.getString(path + "booster-id", "custom"),
                BoosterTarget.from(file.getString(path + "target", "DROPS")),
                BoosterType.from(file.getString(path + "type", "PERSONAL")),
                ownerId,
                file.getString(path + "owner-name", ""),
                file.getString(path + "world", ""),
                file.getString(path + "team-id", ""),
                file.getString(path + "team-name", ""),
                Math.max(1.0D, file.getDouble(path + "multiplier", 1.0D)),
                file.getLong(path + "started-at", System.currentTimeMillis()),
                Math.max(1L, file.getLong(path + "duration-ms", 1L)),
                parseEvents(file.getStringList(path + "enabled-events")),
                file.getString(path + "bossbar-title", configManager.globalBossbarTitle()),
                configManager.barColor(file.getString(path + "bossbar-color", "GREEN")),
                configManager.barStyle(file.getString(path + "bossbar-style", "SEGMENTED_10"))
            );
            active.put(id, booster);
        }
    }

    /**
     * Rewrites the whole section: setting "active" to null first ensures removed boosters vanish
     * from the file. A null owner is written as "", which load's parseUuid turns back into null.
     */
    private void save() {
        YamlConfiguration file = configManager.active();
        file.set("active", null);
        for (ActiveBooster booster : active.values()) {
            String path = "active." + booster.id() + ".";
            file.set(path + "booster-id", booster.boosterId());
            file.set(path + "target", booster.target().name());
            file.set(path + "type", booster.type().name());
            file.set(path + "owner-id", booster.ownerId() == null ? "" : booster.ownerId().toString());
            file.set(path + "owner-name", booster.ownerName());
            file.set(path + "world", booster.worldName());
            file.set(path + "team-id", booster.teamId());
            file.set(path + "team-name", booster.teamName());
            file.set(path + "multiplier", booster.multiplier());
            file.set(path + "started-at", booster.startedAtMillis());
            file.set(path + "duration-ms", booster.durationMillis());
            file.set(path + "enabled-events", configManager.eventKeys(booster.enabledEvents()));
            file.set(path + "bossbar-title", booster.bossbarTitle());
            file.set(path + "bossbar-color", booster.bossbarColor().name());
            file.set(path + "bossbar-style", booster.bossbarStyle().name());
        }
        configManager.saveActive();
    }

    /**
     * Blank or malformed strings give null instead of throwing, so one bad entry does not stop
     * loading.
     */
    private UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * A booster saved without an event list gets the config's default events.
     */
    private Set<EventFamily> parseEvents(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return configManager.defaultBoosterEvents();
        }
        return configManager.enabledEvents(raw);
    }

    /**
     * Checked by plugin name on every call, so FoLevels being enabled or disabled at runtime takes
     * effect immediately.
     */
    private boolean foLevelsAvailable() {
        return plugin.getServer().getPluginManager().isPluginEnabled("FoLevels");
    }

    /**
     * Lookup key for resolved boosts. family is null for non-drop and display lookups, keeping
     * those apart from per-family drop results.
     */
    private record CacheKey(
        UUID playerId,
        String worldName,
        String teamId,
        int onlineTeamMembers,
        BoosterTarget target,
        EventFamily family
    ) {
    }

    /**
     * Pairs a team lookup, possibly null, with the time it stops being valid.
     */
    private record CachedTeamInfo(FoTeamsHook.TeamInfo teamInfo, long expiresAtMillis) {

        private boolean valid(long now) {
            return now < expiresAtMillis;
        }
    }

    /**
     * Which players an external bonus reaches: one UUID, one team id, one world name, or everyone.
     */
    public enum ExternalBoostScope {
        PERSONAL,
        TEAM,
        GLOBAL,
        WORLD
    }

    private record ExternalBoostKey(String ownerName, String boostId) {
    }

    private record ExternalBoost(
        String ownerName,
        String boostId,
        BoosterTarget target,
        ExternalBoostScope scope,
        String scopeId,
        double bonusMultiplier
    ) {
    }

    /**
     * Snapshot of a resolved boost. It stores the stacking mode it was built under, so changing
     * that setting makes it invalid without clearing the cache.
     */
    private record CachedBoost(
        double multiplier,
        BoosterTarget target,
        double boosterMultiplier,
        double teamMultiplier,
        int onlineTeamMembers,
        String bossbarTitle,
        BarColor bossbarColor,
        BarStyle bossbarStyle,
        List<ActiveBooster> boosters,
        long expiresAtMillis,
        boolean stackBoosters
    ) {

        private static CachedBoost none(BoosterTarget target, boolean stackBoosters) {
            return new CachedBoost(
                1.0D,
                target,
                1.0D,
                1.0D,
                0,
                "",
                BarColor.GREEN,
                BarStyle.SEGMENTED_10,
                List.of(),
                Long.MAX_VALUE,
                stackBoosters
            );
        }

        /**
         * Valid only while stacking mode matches and the earliest included booster has not yet
         * reached its expiry time.
         */
        private boolean valid(long now, boolean currentStackBoosters) {
            return stackBoosters == currentStackBoosters && now < expiresAtMillis;
        }

        /**
         * A multiplier of 1.0 or less becomes no boost. Otherwise the booster with the lowest
         * progress value drives the progress and remaining time. Seconds are truncated, e.g. 90500
         * ms becomes 90.
         */
        private EffectiveBoost toEffective(long now) {
            if (multiplier <= 1.0D) {
                return EffectiveBoost.none();
            }
            if (boosters.isEmpty()) {
                return new EffectiveBoost(
                    multiplier,
                    target,
                    boosterMultiplier,
                    teamMultiplier,
                    onlineTeamMembers,
                    1.0D,
                    0L,
                    bossbarTitle,
                    bossbarColor,
                    bossbarStyle,
                    boosters
                );
            }

            ActiveBooster shortest = boosters.get(0);
            for (ActiveBooster booster : boosters) {
                if (booster.progress(now) < shortest.progress(now)) {
                    shortest = booster;
                }
            }
            return new EffectiveBoost(
                multiplier,
                target,
                boosterMultiplier,
                teamMultiplier,
                onlineTeamMembers,
                shortest.progress(now),
                shortest.remainingMillis(now) / 1000L,
                bossbarTitle,
                bossbarColor,
                bossbarStyle,
                boosters
            );
        }
    }
}
