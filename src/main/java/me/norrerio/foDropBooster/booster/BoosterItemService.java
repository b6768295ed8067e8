/*
 * Builds booster items and decodes them again. createBooster takes its settings from a config
 * profile, and createCustom takes them from the caller plus config defaults. Both hand the
 * settings to createItem. It fills the placeholders in the name and lore, then writes each booster
 * setting into the item's persistent data container under a plugin-namespaced key. read reverses
 * this: it demands an id, type, multiplier and duration, fills the optional fields with defaults
 * and clamps the numbers. isBoosterItem is just read succeeding.
 */
package me.norrerio.foDropBooster.booster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.util.ColorUtil;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class BoosterItemService {

    private final ConfigManager configManager;
    /**
     * These keys are namespaced by the plugin instance. createItem writes and read reads the same
     * keys, so renaming one stops older items from being recognised.
     */
    private final NamespacedKey boosterIdKey;
    private final NamespacedKey targetKey;
    private final NamespacedKey typeKey;
    private final NamespacedKey multiplierKey;
    private final NamespacedKey durationKey;
    private final NamespacedKey worldKey;
    private final NamespacedKey eventsKey;
    private final NamespacedKey bossbarTitleKey;
    private final NamespacedKey bossbarColorKey;
    private final NamespacedKey bossbarStyleKey;

    public BoosterItemService(JavaPlugin plugin, ConfigManager configManager) {
        this.configManager = configManager;
        this.boosterIdKey = new NamespacedKey(plugin, "booster_id");
        this.targetKey = new NamespacedKey(plugin, "target");
        this.typeKey = new NamespacedKey(plugin, "type");
        this.multiplierKey = new NamespacedKey(plugin, "multiplier");
        this.durationKey = new NamespacedKey(plugin, "duration_seconds");
        this.worldKey = new NamespacedKey(plugin, "world");
        this.eventsKey = new NamespacedKey(plugin, "events");
        this.bossbarTitleKey = new NamespacedKey(plugin, "bossbar_title");
        this.bossbarColorKey = new NamespacedKey(plugin, "bossbar_color");
        this.bossbarStyleKey = new NamespacedKey(plugin, "bossbar_style");
    }

    /**
     * An unknown id falls back to the first profile. With no profiles at all, a plain clock
     * without booster data is returned, and read rejects that item.
     */
    public ItemStack createBooster(String id) {
        BoosterProfile profile = configManager.profile(id);
        if (profile == null) {
            profile = configManager.firstProfile();
        }
        if (profile == null) {
            return new ItemStack(Material.CLOCK);
        }
        return createItem(
                profile.id(),
                profile.target(),
                profile.type(),
                profile.multiplier(),
                profile.durationSeconds(),
                profile.worldName(),
                profile.enabledEvents(),
                profile.material(),
                profile.glow(),
                profile.customModelData(),
                profile.name(),
                profile.lore(),
                profile.bossbarTitle(),
                profile.bossbarColor().name(),
                profile.bossbarStyle().name()
        );
    }

    /**
     * Custom items always get the id "custom". Only target, type, multiplier, duration and world
     * come from the caller. Events, look and bossbar settings come from config, with the bossbar
     * title chosen per target.
     */
    public ItemStack createCustom(BoosterTarget target,
                                  BoosterType type,
                                  double multiplier,
                                  long durationSeconds,
                                  String worldName) {
        return createItem(
                "custom",
                target,
                type,
                multiplier,
                durationSeconds,
                worldName,
                configManager.defaultBoosterEvents(),
                configManager.customMaterial(),
                configManager.customGlow(),
                configManager.customModelData(),
                configManager.customName(),
                configManager.customLore(),
                configManager.bossbarTitle(target),
                configManager.globalBossbarColor().name(),
                configManager.globalBossbarStyle().name()
        );
    }

    public Optional<BoosterItemData> read(ItemStack item) {
        // Null, air and items without meta cannot hold persistent data, so they are not boosters.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String id = pdc.get(boosterIdKey, PersistentDataType.STRING);
        String targetRaw = pdc.get(targetKey, PersistentDataType.STRING);
        String typeRaw = pdc.get(typeKey, PersistentDataType.STRING);
        Double multiplier = pdc.get(multiplierKey, PersistentDataType.DOUBLE);
        Long duration = pdc.get(durationKey, PersistentDataType.LONG);
        // These four are required. The target is not, because BoosterTarget.from maps null to
        // DROPS; world, events and the bossbar fields also have fallbacks.
        if (id == null || typeRaw == null || multiplier == null || duration == null) {
            return Optional.empty();
        }
        String eventsRaw = pdc.get(eventsKey, PersistentDataType.STRING);
        // A missing or blank events value falls back to the config default set. Otherwise the
        // comma-joined config keys written by serializeEvents are split back into a list.
        Set<EventFamily> events = eventsRaw == null || eventsRaw.isBlank()
                ? configManager.defaultBoosterEvents()
                : configManager.enabledEvents(List.of(eventsRaw.split(",")));
        // The multiplier and duration are clamped so that neither can fall below one. A stored
        // multiplier of 0.5 reads as 1.0, and a stored duration of 0 reads as 1 second.
        return Optional.of(new BoosterItemData(
                id,
                BoosterTarget.from(targetRaw),
                BoosterType.from(typeRaw),
                Math.max(1.0D, multiplier),
                Math.max(1L, duration),
                defaultString(pdc.get(worldKey, PersistentDataType.STRING)),
                events,
                defaultString(pdc.get(bossbarTitleKey, PersistentDataType.STRING)),
                configManager.barColor(pdc.get(bossbarColorKey, PersistentDataType.STRING)),
                configManager.barStyle(pdc.get(bossbarStyleKey, PersistentDataType.STRING))
        ));
    }

    public boolean isBoosterItem(ItemStack item) {
        return read(item).isPresent();
    }

    private ItemStack createItem(String id,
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
                                 String bossbarColor,
                                 String bossbarStyle) {
        // If the material yields no meta, the bare item is returned with no booster data, so read
        // will not recognise it.
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // The placeholders are computed once and applied to the name and to each lore line.
        Map<String, String> replacements = replacements(target, type, multiplier, durationSeconds, worldName);
        meta.setDisplayName(ColorUtil.color(replace(name, replacements)));
        List<String> renderedLore = new ArrayList<>();
        for (String line : lore) {
            renderedLore.add(replace(line, replacements));
        }
        meta.setLore(ColorUtil.color(renderedLore));
        // Glow comes from a level-1 unbreaking enchantment whose listing is hidden by
        // HIDE_ENCHANTS.
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_UNBREAKABLE);
        // Zero or a negative value means no custom model data is set.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(boosterIdKey, PersistentDataType.STRING, id);
        pdc.set(targetKey, PersistentDataType.STRING, target.name());
        pdc.set(typeKey, PersistentDataType.STRING, type.name());
        pdc.set(multiplierKey, PersistentDataType.DOUBLE, multiplier);
        pdc.set(durationKey, PersistentDataType.LONG, durationSeconds);
        // Nulls are swapped for an empty string or a default constant name, so every key is always
        // written with a value.
        pdc.set(worldKey, PersistentDataType.STRING, worldName == null ? "" : worldName);
        pdc.set(eventsKey, PersistentDataType.STRING, serializeEvents(enabledEvents));
        pdc.set(bossbarTitleKey, PersistentDataType.STRING, bossbarTitle == null ? "" : bossbarTitle);
        pdc.set(bossbarColorKey, PersistentDataType.STRING, bossbarColor == null ? "GREEN" : bossbarColor);
        pdc.set(bossbarStyleKey, PersistentDataType.STRING, bossbarStyle == null ? "SEGMENTED_10" : bossbarStyle);

        // getItemMeta hands back a copy in Bukkit, so the edited meta has to be set back on the
        // item or nothing is kept.
        item.setItemMeta(meta);
        return item;
    }

    private Map<String, String> replacements(BoosterTarget target,
                                             BoosterType type,
                                             double multiplier,
                                             long durationSeconds,
                                             String worldName) {
        String scope = scope(type, worldName);
        // {world} reads "server wide" for global boosters and otherwise matches {scope}. So a
        // personal booster shows "personal" and a team booster shows "team wide".
        String world = type == BoosterType.GLOBAL ? "server wide" : scope;
        return Map.of(
                "{target}", target.display(),
                "{type}", type.display(),
                "{scope}", scope,
                "{multiplier}", FormatUtil.multiplier(multiplier, configManager.numberFormat()),
                "{duration}", FormatUtil.duration(durationSeconds),
                "{world}", world
        );
    }

    /**
     * A world booster without a fixed world, for example one whose name is blank, shows "current
     * world on use". A named world shows its name.
     */
    private String scope(BoosterType type, String worldName) {
        if (type == BoosterType.GLOBAL) {
            return "server wide";
        }
        if (type == BoosterType.TEAM) {
            return "team wide";
        }
        if (type == BoosterType.WORLD) {
            return worldName == null || worldName.isBlank() ? "current world on use" : worldName;
        }
        return "personal";
    }

    /**
     * A null template becomes an empty string. Each placeholder key is then replaced literally,
     * one after another.
     */
    private String replace(String input, Map<String, String> replacements) {
        String output = input == null ? "" : input;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            output = output.replace(entry.getKey(), entry.getValue());
        }
        return output;
    }

    private String defaultString(String input) {
        return input == null ? "" : input;
    }

    /**
     * An empty or null set is written as "none" rather than a blank string, because read treats
     * blank as "use the config default events".
     */
    private String serializeEvents(Set<EventFamily> events) {
        if (events == null || events.isEmpty()) {
            return "none";
        }
        return events.stream()
                .map(EventFamily::configKey)
                .collect(Collectors.joining(","));
    }
}
