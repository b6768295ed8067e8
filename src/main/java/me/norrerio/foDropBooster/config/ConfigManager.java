/*
 * Loads, caches and edits the plugin's YAML configuration: the main config, messages.yml, gui.yml,
 * active.yml and one YAML file per booster in a boosters folder. load() must run before anything
 * else, since it copies bundled defaults, adds missing keys, caches main-config settings in fields
 * and reads every booster file. Boosters are held in two maps keyed by the same normalized id, one
 * for the parsed YAML and one for its file. Each booster edit is written to disk at once, and
 * setConfigValue re-reads the cached settings. profile() turns a booster's YAML into a
 * BoosterProfile, filling gaps and clamping values.
 */
package me.norrerio.foDropBooster.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.norrerio.foDropBooster.booster.BoosterProfile;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.BoosterType;
import me.norrerio.foDropBooster.booster.EventFamily;

import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {
    private final JavaPlugin plugin;
    private File messagesFile;
    private File guiFile;
    private File activeFile;
    private File boostersFolder;
    private FileConfiguration messages;
    private FileConfiguration gui;
    private YamlConfiguration active;
    /**
     * Insertion order is kept so that boosterIds() and firstProfile() see boosters in load or
     * creation order; boosterFiles must always hold the same keys so saveBooster can find the
     * target file.
     */
    private final Map<String, YamlConfiguration> boosters = new LinkedHashMap<>();
    private final Map<String, File> boosterFiles = new LinkedHashMap<>();

    /**
     * Used when a booster or the custom item has an empty or missing lore list, and written into
     * every booster made by createBooster.
     */
    private static final List<String> DEFAULT_LORE = List.of("", "#03fc88ɪɴғᴏ", " &8❙ &fTarget: #03fc88{target}", " &8❙ &fType: #03fc88{type}", " &8❙ &fScope: #03fc88{scope}", " &8❙ &fMultiplier: #03fc88{multiplier}x", " &8❙ &fDuration: #03fc88{duration}", "", "#03fc88▶ #a7b8b0Right click &8- &fActivate");

    /**
     * These initial values only apply until load() runs refreshCachedSettings, which overwrites
     * each of them from config.yml using the same defaults.
     */
    private Set<EventFamily> enabledEvents = EnumSet.noneOf(EventFamily.class);
    private Set<String> disabledWorlds = Set.of();
    private String numberFormat = "#,##0.##";
    private int maxMultipliedAmount = 4096;
    private boolean stackBoosters;
    private boolean teamBoostersStackWithOtherBoosters = true;
    private boolean teamMultiplierEnabled = true;
    private double teamMultiplierPerOnlineMember = 0.05;
    private double teamMultiplierCap = 2.0;
    private boolean bossbarEnabled = true;
    private long bossbarUpdateTicks = 20L;
    private BarColor globalBossbarColor = BarColor.GREEN;
    private BarStyle globalBossbarStyle = BarStyle.SEGMENTED_10;
    private String globalBossbarTitle = "#03fc88{multiplier}x #a7b8b0ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ &8- #ffffff{time}";
    private String levelXpBossbarTitle = "#03fc88{multiplier_parts} #a7b8b0ʟᴇᴠᴇʟ x\u1D18 ʙᴏᴏsᴛᴇʀ &8- #ffffff{time}";
    private String teamBossbarTitle = "#03fc88{team_multiplier}x #a7b8b0ᴛᴇᴀᴍ ᴅʀᴏᴘ ʙᴏᴏsᴛ";
    private String teamLevelXpBossbarTitle = "#03fc88{team_multiplier}x #a7b8b0ᴛᴇᴀᴍ ʟᴇᴠᴇʟ x\u1D18 ʙᴏᴏsᴛ";

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: defaults are copied before reloadConfig so the reload reads them,
     * messages must be loaded before ensureMessageDefaults edits them, and refreshCachedSettings
     * runs before loadBoosters because a fallback createBooster takes its bossbar title from the
     * cached titles.
     */
    public void load() {
        plugin.saveDefaultConfig();
        saveMissing("messages.yml");
        saveMissing("gui.yml");
        plugin.reloadConfig();
        ensureConfigDefaults();
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        guiFile = new File(plugin.getDataFolder(), "gui.yml");
        activeFile = new File(plugin.getDataFolder(), "active.yml");
        boostersFolder = new File(plugin.getDataFolder(), "boosters");
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        gui = YamlConfiguration.loadConfiguration(guiFile);
        active = YamlConfiguration.loadConfiguration(activeFile);
        ensureMessageDefaults();
        refreshCachedSettings();
        loadBoosters();
    }

    /**
     * Copies a bundled resource only when the data-folder copy is absent, so a user's edited file
     * is never replaced.
     */
    private void saveMissing(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) plugin.saveResource(name, false);
    }

    public FileConfiguration config() { return plugin.getConfig(); }
    public FileConfiguration messages() { return messages; }
    public FileConfiguration gui() { return gui; }
    public YamlConfiguration active() { return active; }
    /**
     * Returns a copy, so callers may iterate it while creating or deleting boosters.
     */
    public Set<String> boosterIds() { return new LinkedHashSet<>(boosters.keySet()); }
    /**
     * Lookups normalize the id, so "Big Boost" finds the booster stored as "big_boost".
     */
    public YamlConfiguration booster(String id) { return boosters.get(normalizeId(id)); }
    public boolean hasBooster(String id) { return boosters.containsKey(normalizeId(id)); }

    /**
     * Returns null for an unknown id. Missing or out-of-range keys are filled and clamped:
     * multiplier at least 1.0 (0.5 becomes 1.0), duration at least 1 second, custom model data at
     * least 0. Bossbar title, color and style fall back to the main config's bossbar keys and then
     * to hard-coded values, and a missing enabled-events list yields defaultBoosterEvents().
     */
    public BoosterProfile profile(String id) {
        String normalized = normalizeId(id);
        YamlConfiguration file = boosters.get(normalized);
        if (file == null) return null;
        return new BoosterProfile(
                normalized,
                BoosterTarget.from(file.getString("target", "DROPS")),
                BoosterType.from(file.getString("type", "PERSONAL")),
                Math.max(1.0D, file.getDouble("multiplier", 2.0D)),
                Math.max(1L, file.getLong("duration-seconds", 900L)),
                file.getString("world", ""),
                enabledEvents(file.getStringList("enabled-events")),
                material(file.getString("material", "CLOCK"), Material.CLOCK),
                file.getBoolean("glow", true),
                Math.max(0, file.getInt("custom-model-data", 0)),
                file.getString("name", "#03fc88" + normalized + " ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ &8(&f{multiplier}x&8)"),
                file.getStringList("lore").isEmpty() ? DEFAULT_LORE : file.getStringList("lore"),
                file.getString("bossbar.title", config().getString("bossbar.title", "#03fc88{multiplier}x")),
                barColor(file.getString("bossbar.color", config().getString("bossbar.color", "GREEN"))),
                barStyle(file.getString("bossbar.style", config().getString("bossbar.style", "SEGMENTED_10")))
        );
    }

    public BoosterProfile firstProfile() { return firstProfile(BoosterTarget.DROPS); }

    /**
     * Picks the first booster, in map order, whose target matches; if none matches it falls back
     * to the first booster of any target, and returns null only when no boosters are loaded.
     */
    public BoosterProfile firstProfile(BoosterTarget target) {
        return boosterIds().stream().map(this::profile).filter(profile -> profile != null && profile.target() == target).findFirst()
                .orElseGet(() -> boosterIds().stream().map(this::profile).filter(profile -> profile != null).findFirst().orElse(null));
    }

    public void createBooster(String id) {
        createBooster(id, BoosterTarget.DROPS);
    }

    /**
     * Builds a full default file in memory and saves it immediately; an existing booster with the
     * same normalized id is replaced in both maps and its file overwritten. The name suffix and
     * bossbar title depend on whether the target is a level XP target.
     */
    public void createBooster(String id, BoosterTarget target) {
        String normalized = normalizeId(id);
        YamlConfiguration file = new YamlConfiguration();
        file.set("target", target.name());
        file.set("type", "PERSONAL");
        file.set("multiplier", 2.0D);
        file.set("duration-seconds", 900L);
        file.set("world", "");
        file.set("enabled-events", defaultBoosterEventKeys());
        file.set("material", "CLOCK");
        file.set("glow", true);
        file.set("custom-model-data", 0);
        file.set("name", "#03fc88" + normalized + (target.isFoLevels() ? " ʟᴇᴠᴇʟ x\u1D18 ʙᴏᴏsᴛᴇʀ" : " ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ") + " &8(&f{multiplier}x&8)");
        file.set("lore", DEFAULT_LORE);
        file.set("bossbar.title", bossbarTitle(target));
        file.set("bossbar.color", "GREEN");
        file.set("bossbar.style", "SEGMENTED_10");
        boosters.put(normalized, file);
        boosterFiles.put(normalized, new File(boostersFolder, normalized + ".yml"));
        saveBooster(normalized);
    }

    /**
     * Both map entries are removed before the file is deleted; if deletion fails the file stays on
     * disk and loadBoosters will read it back on the next load.
     */
    public void deleteBooster(String id) {
        String normalized = normalizeId(id);
        File file = boosterFiles.remove(normalized);
        boosters.remove(normalized);
        if (file != null && file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete booster file " + file.getName());
        }
    }

    /**
     * Does nothing for an unknown id; otherwise each call rewrites the booster's file, so several
     * updates mean several writes.
     */
    public void setBoosterValue(String id, String path, Object value) {
        String normalized = normalizeId(id);
        YamlConfiguration file = boosters.get(normalized);
        if (file == null) return;
        file.set(path, value);
        saveBooster(normalized);
    }

    /**
     * The cached fields are refreshed after saving so getters such as stackBoosters() reflect the
     * new value; the custom-item getters read config() directly and need no refresh.
     */
    public void setConfigValue(String path, Object value) {
        config().set(path, value);
        plugin.saveConfig();
        refreshCachedSettings();
    }

    /**
     * active.yml is only written here; a failed write is logged and the in-memory state is kept.
     */
    public void saveActive() {
        try { active.save(activeFile); } catch (IOException exception) { plugin.getLogger().warning("Could not save active.yml: " + exception.getMessage()); }
    }

    public boolean isEventEnabled(EventFamily family) {
        return family != null && enabledEvents.contains(family);
    }

    /**
     * Both sides are lower-cased, so world names match regardless of case; null or blank names are
     * never disabled.
     */
    public boolean isWorldDisabled(String worldName) {
        return worldName != null && !worldName.isBlank() && disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }
    public String numberFormat() { return numberFormat; }
    public int maxMultipliedAmount() { return maxMultipliedAmount; }
    public boolean stackBoosters() { return stackBoosters; }
    public boolean teamBoostersStackWithOtherBoosters() { return teamBoostersStackWithOtherBoosters; }
    public boolean teamMultiplierEnabled() { return teamMultiplierEnabled; }
    public double teamMultiplierPerOnlineMember() { return teamMultiplierPerOnlineMember; }
    public double teamMultiplierCap() { return teamMultiplierCap; }
    public boolean bossbarEnabled() { return bossbarEnabled; }
    public long bossbarUpdateTicks() { return bossbarUpdateTicks; }
    public Material customMaterial() { return material(config().getString("custom-item.material", "CLOCK"), Material.CLOCK); }
    public boolean customGlow() { return config().getBoolean("custom-item.glow", true); }
    public int customModelData() { return Math.max(0, config().getInt("custom-item.custom-model-data", 0)); }
    public String customName() { return config().getString("custom-item.name", "#03fc88ᴄᴜsᴛᴏᴍ {target} ʙᴏᴏsᴛᴇʀ &8(&f{multiplier}x&8)"); }
    public List<String> customLore() { List<String> lore = config().getStringList("custom-item.lore"); return lore.isEmpty() ? DEFAULT_LORE : lore; }

    /**
     * Unrecognized entries are skipped, and if none are recognized the defaults are returned
     * rather than an empty set, so ["bogus"] gives every family but crafting. An empty result
     * needs an explicit "none".
     */
    public Set<EventFamily> enabledEvents(List<String> raw) {
        if (raw == null || raw.isEmpty()) return defaultBoosterEvents();
        Set<EventFamily> parsed = EnumSet.noneOf(EventFamily.class);
        for (String value : raw) {
            // "all" and "none" take precedence over any individual entries
            if (value.equalsIgnoreCase("all")) return EnumSet.allOf(EventFamily.class);
            if (value.equalsIgnoreCase("none")) return EnumSet.noneOf(EventFamily.class);
            EventFamily family = EventFamily.fromConfig(value);
            if (family != null) parsed.add(family);
        }
        return parsed.isEmpty() ? defaultBoosterEvents() : parsed;
    }

    /**
     * Builds a new set on each call, so callers can change the result without affecting later
     * calls.
     */
    public Set<EventFamily> defaultBoosterEvents() {
        Set<EventFamily> events = EnumSet.allOf(EventFamily.class);
        events.remove(EventFamily.CRAFTING);
        return events;
    }

    public List<String> defaultBoosterEventKeys() {
        return eventKeys(defaultBoosterEvents());
    }

    /**
     * An empty or null set becomes ["none"], which enabledEvents parses back to an empty set;
     * writing an empty list instead would read back as the defaults. Keys come out in EventFamily
     * declaration order.
     */
    public List<String> eventKeys(Set<EventFamily> events) {
        if (events == null || events.isEmpty()) return List.of("none");
        return Arrays.stream(EventFamily.values()).filter(events::contains).map(EventFamily::configKey).toList();
    }

    public BarColor globalBossbarColor() { return globalBossbarColor; }
    public BarStyle globalBossbarStyle() { return globalBossbarStyle; }
    public String globalBossbarTitle() { return globalBossbarTitle; }
    public String levelXpBossbarTitle() { return levelXpBossbarTitle; }

    /**
     * Level XP targets get the level XP title, every other target the global drop title.
     */
    public String bossbarTitle(BoosterTarget target) {
        return target.isFoLevels() ? levelXpBossbarTitle() : globalBossbarTitle();
    }

    public String teamBossbarTitle() { return teamBossbarTitle; }

    public String teamBossbarTitle(BoosterTarget target) {
        return target.isFoLevels() ? teamLevelXpBossbarTitle : teamBossbarTitle;
    }

    /**
     * Input is trimmed and upper-cased, so " red " resolves to RED; null or an unknown name gives
     * GREEN.
     */
    public BarColor barColor(String input) {
        try { return BarColor.valueOf((input == null ? "GREEN" : input).trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException exception) { return BarColor.GREEN; }
    }

    /**
     * Same parsing as barColor, with SEGMENTED_10 for null or unknown names.
     */
    public BarStyle barStyle(String input) {
        try { return BarStyle.valueOf((input == null ? "SEGMENTED_10" : input).trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException exception) { return BarStyle.SEGMENTED_10; }
    }

    /**
     * A null, unknown or air material resolves to the fallback, so an item built from it always
     * has a visible material.
     */
    public Material material(String raw, Material fallback) {
        Material material = Material.matchMaterial(raw == null ? "" : raw.toUpperCase(Locale.ROOT));
        return material == null || material.isAir() ? fallback : material;
    }

    /**
     * Clearing both maps first makes a reload drop boosters whose files were removed outside the
     * plugin.
     */
    private void loadBoosters() {
        boosters.clear();
        boosterFiles.clear();
        // Bundled presets go only into a new boosters folder, so a deleted one stays deleted
        if (!boostersFolder.exists()) {
            if (!boostersFolder.mkdirs()) {
                plugin.getLogger().warning("Could not create boosters folder.");
            }
            saveBundledBooster("basic.yml");
            saveBundledBooster("strong.yml");
            saveBundledBooster("xp-basic.yml");
            saveBundledBooster("xp-strong.yml");
        }
        // Only names ending in ".yml" are read; java.io.File gives no ordering guarantee for
        // listFiles, so the map order, and therefore firstProfile(), follows whatever order the
        // file system returns.
        File[] files = boostersFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The id is the file name without ".yml", normalized; two files that normalize to
                // the same id, such as "Basic.yml" and "basic.yml", share one key and the one
                // listed later replaces the other.
                String id = normalizeId(file.getName().substring(0, file.getName().length() - 4));
                boosters.put(id, YamlConfiguration.loadConfiguration(file));
                boosterFiles.put(id, file);
            }
        }
        // When no booster file could be read, two boosters are created in code; "strong" is then
        // raised to a 3.0 multiplier and 1800 seconds, each change saving its file again.
        if (boosters.isEmpty()) {
            createBooster("basic");
            createBooster("strong");
            setBoosterValue("strong", "multiplier", 3.0D);
            setBoosterValue("strong", "duration-seconds", 1800L);
        }
    }

    /**
     * Skips files that already exist, so Files.copy, which fails on an existing target, is only
     * reached for new files; a resource absent from the jar is logged and skipped.
     */
    private void saveBundledBooster(String name) {
        File file = new File(boostersFolder, name);
        if (file.exists()) return;
        try (InputStream input = plugin.getResource("boosters/" + name)) {
            if (input == null) {
                plugin.getLogger().warning("Bundled booster " + name + " is missing from the jar.");
                return;
            }
            Files.copy(input, file.toPath());
        } catch (IOException | NullPointerException exception) {
            plugin.getLogger().warning("Could not save bundled booster " + name + ": " + exception.getMessage());
        }
    }

    /**
     * Nothing is written unless both maps hold the id; a failed write is logged, not thrown.
     */
    private void saveBooster(String id) {
        YamlConfiguration file = boosters.get(normalizeId(id));
        File target = boosterFiles.get(normalizeId(id));
        if (file == null || target == null) return;
        try { file.save(target); } catch (IOException exception) { plugin.getLogger().warning("Could not save booster " + id + ": " + exception.getMessage()); }
    }

    /**
     * Lower-cases with Locale.ROOT and turns spaces into underscores, so "Big Boost" becomes
     * "big_boost"; applying it twice gives the same result, and null becomes the empty string.
     */
    public String normalizeId(String id) { return id == null ? "" : id.toLowerCase(Locale.ROOT).replace(' ', '_'); }

    /**
     * Only keys that are absent are added, so user values are kept, and config.yml is saved only
     * when something was added.
     */
    private void ensureConfigDefaults() {
        FileConfiguration config = config();
        boolean changed = false;
        if (!config.contains("settings.team-boosters.stack-with-other-boosters")) {
            config.set("settings.team-boosters.stack-with-other-boosters", true);
            changed = true;
        }
        if (!config.contains("native-dialogs.enabled")) {
            config.set("native-dialogs.enabled", true);
            changed = true;
        }
        if (!config.contains("native-dialogs.warn-on-fallback")) {
            config.set("native-dialogs.warn-on-fallback", true);
            changed = true;
        }
        if (changed) plugin.saveConfig();
    }

    /**
     * Adds only the missing message key and rewrites messages.yml only in that case; a failed save
     * is logged and the in-memory default is still used.
     */
    private void ensureMessageDefaults() {
        boolean changed = false;
        if (!messages.contains("messages.native-dialogs-fallback")) {
            messages.set("messages.native-dialogs-fallback", "{prefix}{bad}Native dialogs are not supported on this server. Using chat input.");
            changed = true;
        }
        if (changed) {
            try {
                messages.save(messagesFile);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not update messages.yml defaults: " + exception.getMessage());
            }
        }
    }

    private void refreshCachedSettings() {
        FileConfiguration config = config();
        EnumSet<EventFamily> events = EnumSet.noneOf(EventFamily.class);
        // Every event family is enabled by default except crafting
        for (EventFamily family : EventFamily.values()) {
            if (config.getBoolean("events." + family.configKey(), family != EventFamily.CRAFTING)) events.add(family);
        }
        enabledEvents = events;
        // World names are lower-cased and blanks skipped so isWorldDisabled can compare
        // case-insensitively; the result is stored as an unmodifiable copy.
        Set<String> worlds = new HashSet<>();
        for (String world : config.getStringList("disabled-worlds")) {
            if (world != null && !world.isBlank()) worlds.add(world.toLowerCase(Locale.ROOT));
        }
        disabledWorlds = worlds.isEmpty() ? Set.of() : Set.copyOf(worlds);
        numberFormat = config.getString("settings.number-format", "#,##0.##");
        // Values are clamped to safe ranges: at least 1 for the multiplied-amount limit, at least
        // 0 per online member, at least 1.0 for the team cap.
        maxMultipliedAmount = Math.max(1, config.getInt("settings.max-multiplied-amount", 4096));
        stackBoosters = config.getBoolean("settings.stack-boosters", false);
        teamBoostersStackWithOtherBoosters = config.getBoolean("settings.team-boosters.stack-with-other-boosters", true);
        teamMultiplierEnabled = config.getBoolean("settings.team-multiplier.enabled", true);
        teamMultiplierPerOnlineMember = Math.max(0.0D, config.getDouble("settings.team-multiplier.per-online-member", 0.05D));
        teamMultiplierCap = Math.max(1.0D, config.getDouble("settings.team-multiplier.cap", 2.0D));
        bossbarEnabled = config.getBoolean("bossbar.enabled", true);
        // The update interval is never below 5 ticks, so a configured 2 becomes 5.
        bossbarUpdateTicks = Math.max(5L, config.getLong("bossbar.update-ticks", 20L));
        globalBossbarColor = barColor(config.getString("bossbar.color", "GREEN"));
        globalBossbarStyle = barStyle(config.getString("bossbar.style", "SEGMENTED_10"));
        globalBossbarTitle = config.getString("bossbar.title", "#03fc88{multiplier}x #a7b8b0ᴅʀᴏᴘ ʙᴏᴏsᴛᴇʀ &8- #ffffff{time}");
        levelXpBossbarTitle = config.getString("bossbar.level-xp-title", "#03fc88{multiplier_parts} #a7b8b0ʟᴇᴠᴇʟ x\u1D18 ʙᴏᴏsᴛᴇʀ &8- #ffffff{time}");
        teamBossbarTitle = config.getString("bossbar.team-title", "#03fc88{team_multiplier}x #a7b8b0ᴛᴇᴀᴍ ᴅʀᴏᴘ ʙᴏᴏsᴛ");
        teamLevelXpBossbarTitle = config.getString("bossbar.team-level-xp-title", "#03fc88{team_multiplier}x #a7b8b0ᴛᴇᴀᴍ ʟᴇᴠᴇʟ x\u1D18 ʙᴏᴏsᴛ");
    }
}
