/*
 * Builds and drives a chest-inventory editor for booster presets and global booster settings. Each
 * menu is a Bukkit inventory whose holder is a MenuHolder. The holder records which menu it is and
 * one string value, either a target name or a booster id. Clicks are routed by that menu type to a
 * handler keyed by raw slot; the handler edits config through ConfigManager and then reopens the
 * menu so it redraws with the new values. Text values come from InputGuiService prompts that carry
 * a save callback and a reopen action, and chat typed while a prompt is pending is cancelled and
 * handed to the main thread. The suppressNextClose set marks players whose next inventory close
 * comes from a native dialog replacing a menu; it is filled through the NativeDialogCloseHandler
 * callbacks and consumed in onClose.
 */
package me.norrerio.foDropBooster.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.norrerio.foDropBooster.booster.ActiveBooster;
import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterItemService;
import me.norrerio.foDropBooster.booster.BoosterProfile;
import me.norrerio.foDropBooster.booster.BoosterTarget;
import me.norrerio.foDropBooster.booster.BoosterType;
import me.norrerio.foDropBooster.booster.EventFamily;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.input.DialogConfigService;
import me.norrerio.foDropBooster.input.InputGuiService;
import me.norrerio.foDropBooster.input.InputGuiServices;
import me.norrerio.foDropBooster.input.InputPrompt;
import me.norrerio.foDropBooster.input.NativeDialogCloseHandler;
import me.norrerio.foDropBooster.message.MessageService;
import me.norrerio.foDropBooster.util.ColorUtil;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Must be registered as a Listener for any menu to react; it is also passed to
 * InputGuiServices.create as the dialog close handler.
 */
public final class EditorManager implements Listener, NativeDialogCloseHandler {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessageService messages;
    private final BoosterItemService boosterItemService;
    private final ActiveBoosterService activeBoosterService;
    private final InputGuiService inputGuiService;
    private final DialogConfigService dialogs;
    /**
     * Players whose next InventoryCloseEvent is swallowed. Entries are added only in
     * suppressNextInventoryClose, removed by onClose or clearNativeDialogCloseSuppression, and
     * dropped all at once by close and reload.
     */
    private final Set<UUID> suppressNextClose = ConcurrentHashMap.newKeySet();

    public EditorManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessageService messages,
            BoosterItemService boosterItemService,
            ActiveBoosterService activeBoosterService
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messages = messages;
        this.boosterItemService = boosterItemService;
        this.activeBoosterService = activeBoosterService;
        this.dialogs = new DialogConfigService(plugin);
        // Dialog config is loaded before the input service is created, because the service is
        // built with this DialogConfigService.
        this.dialogs.load();
        this.inputGuiService = InputGuiServices.create(plugin, configManager, messages, dialogs, this);
    }

    public void close() {
        inputGuiService.close();
        // Pending suppression flags are cleared here so none outlive the input service they were
        // set for.
        suppressNextClose.clear();
    }

    public void reload() {
        dialogs.reload();
        inputGuiService.reload();
        // Flags are cleared after the input service reloads, so no dialog that was open before the
        // reload can consume one afterwards.
        suppressNextClose.clear();
    }

    /**
     * Top-level chooser with 27 slots. Slots 11, 15 and 22 here must match the cases in
     * clickSelector.
     */
    public void openMain(Player player) {
        MenuHolder holder = new MenuHolder(MenuType.SELECTOR, null);
        Inventory inventory = Bukkit.createInventory(holder, 27, title("editor", "&8\u0493\u1d0f\u1d05\u0280\u1d0f\u1d18\u0299\u1d0f\u1d0fs\u1d1b\u1d07\u0280"));
        // The holder has to exist before createInventory, so its inventory field is filled in
        // afterwards; getInventory returns this value.
        holder.inventory = inventory;
        // Filler goes in first so that every later setItem overwrites a pane and only unused slots
        // stay as filler.
        fill(inventory);

        inventory.setItem(11, item(
                Material.CLOCK,
                "#03fc88Drop Boosters",
                List.of(
                        "#ffffffBoost vanilla, FoDrops, and FoAutoCollect drops.",
                        "#a7b8b0Click to manage drop boosters."
                )
        ));
        // This is only a snapshot taken when the menu is drawn. clickSelector checks again when
        // slot 15 is clicked.
        boolean foLevels = foLevelsAvailable();
        inventory.setItem(15, item(
                foLevels ? Material.EXPERIENCE_BOTTLE : Material.BARRIER,
                (foLevels ? "#03fc88" : "#ff5d73") + "FoLevels XP Boosters",
                List.of(
                        "#ffffffBoost FoLevels XP gains.",
                        foLevels ? "#a7b8b0Click to manage level XP boosters." : "#ff5d73FoLevels is required for the leveling system."
                )
        ));
        inventory.setItem(22, closeItem());
        player.openInventory(inventory);
    }

    private void openTargetMain(Player player, BoosterTarget target) {
        // The holder stores target.name(), and onClick parses it back with BoosterTarget.from
        // through target().
        MenuHolder holder = new MenuHolder(MenuType.MAIN, target.name());
        Inventory inventory = Bukkit.createInventory(holder, 54, title("editor", "&8\u0493\u1d0f\u1d05\u0280\u1d0f\u1d18\u0299\u1d0f\u1d0fs\u1d1b\u1d07\u0280"));
        holder.inventory = inventory;
        fill(inventory);

        inventory.setItem(10, item(
                target.isFoLevels() ? Material.EXPERIENCE_BOTTLE : Material.CLOCK,
                "#03fc88Boosters",
                List.of("#ffffffAdd, remove, and edit " + target.display() + " presets.")
        ));
        inventory.setItem(12, item(
                Material.BEACON,
                "#03fc88Active Boosters",
                List.of("#ffffffView and remove active boosters.")
        ));
        // Stacking, the team multiplier and team stacking read global settings with no target
        // argument, so the drop and XP menus show and flip the same values.
        inventory.setItem(14, toggleItem(
                "Stack Boosters",
                configManager.stackBoosters(),
                "Combine applicable multipliers."
        ));
        inventory.setItem(16, item(
                Material.GRASS_BLOCK,
                "#03fc88Disabled Worlds",
                List.of("#ffffffCurrent: #03fc88" + disabledWorldsDisplay(), "#a7b8b0Click to manage worlds.")
        ));

        inventory.setItem(22, teamMultiplierItem());
        inventory.setItem(23, toggleItem(
                "Team Booster Stacking",
                configManager.teamBoostersStackWithOtherBoosters(),
                "Timed team boosters stack with personal, world, and global boosters."
        ));

        // For XP boosters slot 31 is only an info book. clickMain's event cases act only when the
        // target is DROPS, so clicking here changes nothing.
        if (target.isFoLevels()) {
            inventory.setItem(31, item(
                    Material.BOOK,
                    "#03fc88FoLevels XP",
                    List.of("#ffffffBoosts all FoLevels XP gain events.", "#a7b8b0Requires FoLevels to be installed.", "#a7b8b0There are no per-event toggles for XP boosters.")
            ));
        } else {
            inventory.setItem(28, eventToggle(EventFamily.BLOCK_BREAK));
            inventory.setItem(29, eventToggle(EventFamily.MOB_KILL));
            inventory.setItem(30, eventToggle(EventFamily.FISHING));
            inventory.setItem(31, eventToggle(EventFamily.SHEARING));
            inventory.setItem(32, eventToggle(EventFamily.CRAFTING));
            inventory.setItem(33, eventToggle(EventFamily.EXPLOSIONS));
        }

        inventory.setItem(45, backItem());
        inventory.setItem(53, closeItem());
        player.openInventory(inventory);
    }

    private void openBoosters(Player player, BoosterTarget target) {
        MenuHolder holder = new MenuHolder(MenuType.BOOSTERS, target.name());
        Inventory inventory = Bukkit.createInventory(holder, 54, title("boosters", "&8\u0299\u1d0f\u1d0fs\u1d1b\u1d07\u0280s"));
        holder.inventory = inventory;
        fill(inventory);

        // Lists fill the inner 7x4 grid. Slots run 10 to 16, then jump from 17 to 19 for 19 to 25,
        // from 26 to 28 for 28 to 34, and from 35 to 37 for 37 to 43. That gives at most 28
        // entries.
        int slot = 10;
        for (String id : configManager.boosterIds()) {
            BoosterProfile profile = configManager.profile(id);
            if (profile == null || profile.target() != target) {
                continue;
            }
            // Skip the border columns between rows.
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }
            // Once the walk passes slot 43, the remaining boosters for this target are not shown.
            if (slot >= 44) {
                break;
            }
            // Placement follows the iteration order of boosterIds() and the target filter.
            // boosterBySlot repeats the same walk to map a clicked slot back to an id.
            inventory.setItem(slot, item(
                    profile.material(),
                    "#03fc88" + id,
                    List.of(
                            "#ffffffTarget: #03fc88" + profile.target().display(),
                            "#ffffffType: #03fc88" + profile.type().display(),
                            "#ffffffMultiplier: #03fc88" + activeBoosterService.formatMultiplier(profile.multiplier()) + "x",
                            "#ffffffDuration: #03fc88" + FormatUtil.duration(profile.durationSeconds()),
                            "",
                            "#a7b8b0Click to edit."
                    )
            ));
            slot++;
        }
        inventory.setItem(45, backItem());
        inventory.setItem(49, item(Material.LIME_DYE, "#3ecf8eAdd Booster", List.of("#ffffffCreate a new booster preset.")));
        inventory.setItem(53, closeItem());
        player.openInventory(inventory);
    }

    private void openBooster(Player player, String id) {
        BoosterProfile profile = configManager.profile(id);
        // A missing profile sends the player to the top selector instead of drawing an empty
        // editor.
        if (profile == null) {
            openMain(player);
            return;
        }
        MenuHolder holder = new MenuHolder(MenuType.BOOSTER, id);
        // The {booster} placeholder is replaced after title() has resolved the configured or
        // fallback title.
        Inventory inventory = Bukkit.createInventory(holder, 45, title("booster", "&8{booster} \u1d07\u1d05\u026a\u1d1b\u1d0f\u0280").replace("{booster}", id));
        holder.inventory = inventory;
        fill(inventory);

        inventory.setItem(10, item(profile.material(), "#03fc88Material", List.of("#ffffffCurrent: #03fc88" + profile.material().name())));
        inventory.setItem(11, toggleItem("Glow", profile.glow(), "Adds an enchant glint."));
        inventory.setItem(12, item(Material.ITEM_FRAME, "#03fc88Custom Model Data", List.of("#ffffffCurrent: #03fc88" + profile.customModelData())));
        inventory.setItem(13, item(Material.COMPASS, "#03fc88Type", List.of("#ffffffCurrent: #03fc88" + profile.type().display(), "#a7b8b0Click to cycle.")));
        inventory.setItem(14, item(Material.EMERALD, "#03fc88Multiplier", List.of("#ffffffCurrent: #03fc88" + activeBoosterService.formatMultiplier(profile.multiplier()) + "x")));
        inventory.setItem(15, item(Material.CLOCK, "#03fc88Duration", List.of("#ffffffCurrent: #03fc88" + FormatUtil.duration(profile.durationSeconds()))));
        inventory.setItem(16, item(Material.GRASS_BLOCK, "#03fc88World", List.of("#ffffffCurrent: #03fc88" + blankAsCurrent(profile.worldName()), "#a7b8b0Use current to bind on claim.")));

        inventory.setItem(20, item(Material.NAME_TAG, "#03fc88Item Name", List.of("#ffffffClick to edit display name.")));
        inventory.setItem(21, item(Material.ENDER_EYE, "#03fc88Bossbar Title", List.of("#ffffffClick to edit title.")));
        // Slot 22 shows the actual booster item as a preview. clickBooster has no case for 22, so
        // clicking it does nothing.
        inventory.setItem(22, boosterItemService.createBooster(id));
        inventory.setItem(23, item(Material.WRITABLE_BOOK, "#03fc88Lore", List.of("#ffffffUse | between lore lines.")));
        // XP-target boosters get an info item at 24. clickBooster opens the events menu from slot
        // 24 only for other targets.
        if (profile.target().isFoLevels()) {
            inventory.setItem(24, item(Material.EXPERIENCE_BOTTLE, "#03fc88FoLevels XP", List.of("#ffffffTarget: #03fc88FoLevels XP", "#a7b8b0Requires FoLevels.", "#a7b8b0No per-event toggles.")));
        } else {
            inventory.setItem(24, item(Material.HOPPER, "#03fc88Enabled Events", List.of("#ffffffCurrent: #03fc88" + eventList(profile.enabledEvents()), "#a7b8b0Click to configure events.")));
        }

        inventory.setItem(31, item(Material.RED_DYE, "#ff5d73Delete Booster", List.of("#ffffffClick and type delete to confirm.")));
        inventory.setItem(36, backItem());
        inventory.setItem(44, closeItem());
        player.openInventory(inventory);
    }

    private void openBoosterEvents(Player player, String id) {
        BoosterProfile profile = configManager.profile(id);
        if (profile == null) {
            openMain(player);
            return;
        }
        MenuHolder holder = new MenuHolder(MenuType.BOOSTER_EVENTS, id);
        // Slots 10 to 15 here line up with eventBySlot, which turns a click back into an
        // EventFamily.
        Inventory inventory = Bukkit.createInventory(holder, 36, title("events", "&8\u0299\u1d0f\u1d0fs\u1d1b\u1d07\u0280 \u1d07\u1d20\u1d07\u0274\u1d1bs"));
        holder.inventory = inventory;
        fill(inventory);

        inventory.setItem(10, eventToggle(profile, EventFamily.BLOCK_BREAK));
        inventory.setItem(11, eventToggle(profile, EventFamily.MOB_KILL));
        inventory.setItem(12, eventToggle(profile, EventFamily.FISHING));
        inventory.setItem(13, eventToggle(profile, EventFamily.SHEARING));
        inventory.setItem(14, eventToggle(profile, EventFamily.CRAFTING));
        inventory.setItem(15, eventToggle(profile, EventFamily.EXPLOSIONS));
        inventory.setItem(27, backItem());
        inventory.setItem(35, closeItem());
        player.openInventory(inventory);
    }

    private void openDisabledWorlds(Player player, BoosterTarget target) {
        MenuHolder holder = new MenuHolder(MenuType.DISABLED_WORLDS, target.name());
        Inventory inventory = Bukkit.createInventory(holder, 54, title("worlds", "&8\u1d05\u026as\u1d00\u0299\u029f\u1d07\u1d05 \u1d21\u1d0f\u0280\u029f\u1d05s"));
        holder.inventory = inventory;
        fill(inventory);

        // The same grid walk is used over the worlds in Bukkit.getWorlds() order. worldBySlot
        // repeats it to resolve clicks.
        int slot = 10;
        Set<String> disabled = disabledWorlds();
        for (World world : Bukkit.getWorlds()) {
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }
            if (slot >= 44) {
                break;
            }
            // Config entries are matched to world names ignoring case, so a stored "World" still
            // marks the world "world" as disabled.
            boolean isDisabled = containsIgnoreCase(disabled, world.getName());
            inventory.setItem(slot, item(
                    isDisabled ? Material.RED_DYE : Material.LIME_DYE,
                    (isDisabled ? "#ff5d73" : "#3ecf8e") + world.getName(),
                    List.of(
                            "#ffffffBoosters: " + (isDisabled ? "#ff5d73Disabled" : "#3ecf8eEnabled"),
                            "#a7b8b0Click to toggle this world."
                    )
            ));
            slot++;
        }

        inventory.setItem(45, backItem());
        inventory.setItem(53, closeItem());
        player.openInventory(inventory);
    }

    private void openActive(Player player, BoosterTarget filter) {
        // The holder value is the target used as a filter, so only boosters for that target are
        // listed and clicks stay within it.
        MenuHolder holder = new MenuHolder(MenuType.ACTIVE, filter.name());
        Inventory inventory = Bukkit.createInventory(holder, 54, title("active", "&8\u1d00\u1d04\u1d1b\u026a\u1d20\u1d07 \u0299\u1d0f\u1d0fs\u1d1b\u1d07\u0280s"));
        holder.inventory = inventory;
        fill(inventory);

        int slot = 10;
        for (ActiveBooster booster : activeBoosterService.activeBoosters()) {
            if (booster.target() != filter) {
                continue;
            }
            if (slot == 17 || slot == 26 || slot == 35) {
                slot += 2;
            }
            if (slot >= 44) {
                break;
            }
            // The scope label depends on the booster type: owner name for personal, team name for
            // team, world name for world, and the word server for global.
            String target = switch (booster.type()) {
                case PERSONAL -> booster.ownerName();
                case TEAM -> booster.teamName();
                case WORLD -> booster.worldName();
                case GLOBAL -> "server";
            };
            inventory.setItem(slot, item(
                    Material.BEACON,
                    "#03fc88" + booster.id().substring(0, 8),
                    List.of(
                            "#ffffffSystem: #03fc88" + booster.target().display(),
                            "#ffffffType: #03fc88" + booster.type().display(),
                            "#ffffffScope: #03fc88" + target,
                            "#ffffffMultiplier: #03fc88" + activeBoosterService.formatMultiplier(booster.multiplier()) + "x",
                            "#ffffffRemaining: #03fc88" + FormatUtil.duration(booster.remainingMillis(System.currentTimeMillis()) / 1000L),
                            "",
                            "#ff5d73Click to remove."
                    )
            ));
            // Each drawn slot is linked to its booster id, so a later click acts on the id taken
            // when the menu was built.
            holder.activeIds.put(slot, booster.id());
            slot++;
        }
        inventory.setItem(45, backItem());
        inventory.setItem(49, item(Material.SUNFLOWER, "#03fc88Refresh", List.of("#ffffffRefresh active boosters.")));
        inventory.setItem(53, closeItem());
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)
                || !(event.getInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        // The click is cancelled before the slot check. That also blocks clicks and shift-clicks
        // in the player's own inventory while a menu is on top.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots at or beyond the top inventory size belong to the player's inventory, and
        // negative raw slots are outside any inventory; neither reaches a handler.
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }
        switch (holder.type) {
            case SELECTOR -> clickSelector(player, slot);
            case MAIN -> clickMain(player, target(holder.value), slot);
            case BOOSTERS -> clickBoosters(player, target(holder.value), slot);
            case BOOSTER -> clickBooster(player, holder.value, slot);
            case BOOSTER_EVENTS -> clickBoosterEvents(player, holder.value, slot);
            case DISABLED_WORLDS -> clickDisabledWorlds(player, target(holder.value), slot);
            // activeIds has entries only for slots holding a booster. For filler and button slots
            // it yields null, which clickActive ignores outside its fixed buttons.
            case ACTIVE -> clickActive(player, target(holder.value), slot, holder.activeIds.get(slot));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder)) {
            return;
        }
        int topSize = event.getInventory().getSize();
        // A drag is cancelled if any of its raw slots fall in the top menu. Drags entirely inside
        // the player's inventory are allowed.
        for (int slot : event.getRawSlots()) {
            if (slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * LOWEST priority makes this run before listeners at higher priorities for the same close.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClose(InventoryCloseEvent event) {
        // Consumes the one-shot suppression flag set before a native dialog opens.
        if (suppressNextClose.remove(event.getPlayer().getUniqueId())) {
            return;
        }
    }

    private void clickSelector(Player player, int slot) {
        // Slots 11, 15 and 22 match the layout in openMain; every other slot is ignored.
        switch (slot) {
            case 11 -> openTargetMain(player, BoosterTarget.DROPS);
            case 15 -> {
                // The plugin's availability is checked again at click time. If it is not enabled,
                // the player gets a message and the selector is redrawn.
                if (!foLevelsAvailable()) {
                    messages.send(player, "folevels-required");
                    openMain(player);
                    return;
                }
                openTargetMain(player, BoosterTarget.FOLEVELS_XP);
            }
            case 22 -> player.closeInventory();
            default -> {
            }
        }
    }

    private void clickMain(Player player, BoosterTarget target, int slot) {
        switch (slot) {
            case 10 -> openBoosters(player, target);
            case 12 -> openActive(player, target);
            // Every toggle here reopens the same target's main menu, so the item redraws with the
            // value just saved.
            case 14 -> toggleConfig(player, "settings.stack-boosters", "stack-boosters", () -> openTargetMain(player, target));
            case 16 -> openDisabledWorlds(player, target);
            case 22 -> toggleConfig(player, "settings.team-multiplier.enabled", "team-multiplier.enabled", () -> openTargetMain(player, target));
            case 23 -> toggleConfig(player, "settings.team-boosters.stack-with-other-boosters", "team-boosters.stack-with-other-boosters", () -> openTargetMain(player, target));
            // Slots 28 to 33 toggle global event settings only on the drop target. On the XP
            // target these slots hold filler or the info book.
            case 28 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.block-break", "block-break", () -> openTargetMain(player, target));
                }
            }
            case 29 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.mob-kill", "mob-kill", () -> openTargetMain(player, target));
                }
            }
            case 30 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.fishing", "fishing", () -> openTargetMain(player, target));
                }
            }
            case 31 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.shearing", "shearing", () -> openTargetMain(player, target));
                }
            }
            case 32 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.crafting", "crafting", () -> openTargetMain(player, target));
                }
            }
            case 33 -> {
                if (target == BoosterTarget.DROPS) {
                    toggleConfig(player, "events.explosions", "explosions", () -> openTargetMain(player, target));
                }
            }
            case 45 -> openMain(player);
            case 53, 49 -> player.closeInventory();
            default -> {
            }
        }
    }

    private void clickBoosters(Player player, BoosterTarget target, int slot) {
        if (slot == 45) {
            openTargetMain(player, target);
            return;
        }
        if (slot == 49) {
            // A new id is requested through a prompt. The reopen action returns to this target's
            // list, and the entered text goes to createBooster.
            prompt(player, "editor-text-input", "New Booster ID", "new booster id, example weekend", "", () -> openBoosters(player, target),
                    input -> createBooster(player, target, input));
            return;
        }
        if (slot == 53) {
            player.closeInventory();
            return;
        }
        // The slot is resolved by repeating the grid walk against the config as it is at click
        // time. Filler and out-of-range slots yield null.
        String id = boosterBySlot(slot, target);
        if (id != null) {
            openBooster(player, id);
        }
    }

    private void clickBooster(Player player, String id, int slot) {
        // The id can be gone from config by the time of the click. In that case the player goes
        // back to the selector.
        if (id == null || !configManager.hasBooster(id)) {
            openMain(player);
            return;
        }
        BoosterProfile profile = configManager.profile(id);
        switch (slot) {
            // Each prompt callback below reopens the booster menu whether or not the value was
            // saved, so the player always lands back in the editor.
            case 10 -> prompt(player, "editor-text-input", "Material", "Bukkit material name, example CLOCK",
                    profile.material().name(), () -> openBooster(player, id), input -> {
                        // The input is upper-cased before Material.matchMaterial. Air materials
                        // are rejected along with unknown names.
                        Material material = Material.matchMaterial(input.toUpperCase(Locale.ROOT));
                        if (material == null || material.isAir()) {
                            messages.send(player, "invalid-material");
                        } else {
                            saveBooster(player, id, "material", material.name(), id + ".material");
                        }
                        openBooster(player, id);
                    });
            case 11 -> toggleBooster(player, id, "glow", id + ".glow", () -> openBooster(player, id));
            case 12 -> prompt(player, "editor-number-input", "Custom Model Data", "custom model data number, or 0 to disable",
                    Integer.toString(profile.customModelData()), () -> openBooster(player, id), input -> {
                        // Zero and positive integers are saved; negatives and non-numbers trigger
                        // invalid-number.
                        Integer value = parseInteger(input);
                        if (value == null || value < 0) {
                            messages.send(player, "invalid-number");
                        } else {
                            saveBooster(player, id, "custom-model-data", value, id + ".custom-model-data");
                        }
                        openBooster(player, id);
                    });
            case 13 -> {
                // Each click moves the type one step: PERSONAL to TEAM, TEAM to GLOBAL, GLOBAL to
                // WORLD, WORLD to PERSONAL.
                BoosterType next = switch (profile.type()) {
                    case PERSONAL -> BoosterType.TEAM;
                    case TEAM -> BoosterType.GLOBAL;
                    case WORLD -> BoosterType.PERSONAL;
                    case GLOBAL -> BoosterType.WORLD;
                };
                saveBooster(player, id, "type", next.name(), id + ".type");
                openBooster(player, id);
            }
            case 14 -> prompt(player, "editor-number-input", "Multiplier", "decimal multiplier above 1, example 2.5",
                    Double.toString(profile.multiplier()), () -> openBooster(player, id), input -> {
                        Double value = parseDouble(input);
                        // The multiplier must be strictly greater than 1. For example "1" and
                        // "0.5" are rejected and "2.5" is saved. The negated comparison also
                        // rejects NaN, because every comparison with NaN is false.
                        if (value == null || !(value > 1.0D)) {
                            messages.send(player, "invalid-number");
                        } else {
                            saveBooster(player, id, "multiplier", value, id + ".multiplier");
                        }
                        openBooster(player, id);
                    });
            case 15 -> prompt(player, "editor-duration-input", "Duration", "duration, example 15m or 1h",
                    Long.toString(profile.durationSeconds()), () -> openBooster(player, id), input -> {
                        Long seconds = FormatUtil.parseDurationSeconds(input);
                        if (seconds == null) {
                            messages.send(player, "invalid-duration");
                        } else {
                            saveBooster(player, id, "duration-seconds", seconds, id + ".duration");
                        }
                        openBooster(player, id);
                    });
            case 16 -> prompt(player, "editor-text-input", "World", "world name, or current to use the claimer's world",
                    profile.worldName().isBlank() ? "current" : profile.worldName(), () -> openBooster(player, id), input -> {
                        // Typing current, in any case, stores an empty string. A blank world is
                        // shown as current in the prompt and by blankAsCurrent in the menu.
                        saveBooster(player, id, "world", input.equalsIgnoreCase("current") ? "" : input, id + ".world");
                        openBooster(player, id);
                    });
            case 20 -> prompt(player, "editor-text-input", "Item Name", "item display name with color codes", profile.name(), () -> openBooster(player, id), input -> {
                        saveBooster(player, id, "name", input, id + ".name");
                        openBooster(player, id);
                    });
            case 21 -> prompt(player, "editor-text-input", "Bossbar Title", "bossbar title using {multiplier} and {time}", profile.bossbarTitle(), () -> openBooster(player, id), input -> {
                        saveBooster(player, id, "bossbar.title", input, id + ".bossbar");
                        openBooster(player, id);
                    });
            case 23 -> prompt(player, "editor-text-input", "Lore", "lore lines separated by |", String.join("|", profile.lore()), () -> openBooster(player, id), input -> {
                        // The input is split on a literal pipe, escaped for regex. "a|b" becomes
                        // two lines. String.split drops trailing empty pieces, so "a|" gives one
                        // line.
                        saveBooster(player, id, "lore", Arrays.stream(input.split("\\|")).toList(), id + ".lore");
                        openBooster(player, id);
                    });
            case 24 -> {
                if (!profile.target().isFoLevels()) {
                    openBoosterEvents(player, id);
                }
            }
            // The prompt's current value is the id, but only the text delete, ignoring case,
            // confirms in deleteBooster.
            case 31 -> prompt(player, "editor-confirm-input", "Delete Booster", "delete", id, () -> openBooster(player, id),
                    input -> deleteBooster(player, id, input));
            // Back returns to the booster list of this profile's own target.
            case 36 -> openBoosters(player, profile.target());
            case 44 -> player.closeInventory();
            default -> {
            }
        }
    }

    private void clickBoosterEvents(Player player, String id, int slot) {
        // Back and close are handled before the id is checked, so they still work if the booster
        // has been deleted.
        if (slot == 27) {
            openBooster(player, id);
            return;
        }
        if (slot == 35) {
            player.closeInventory();
            return;
        }
        EventFamily family = eventBySlot(slot);
        if (family == null || id == null || !configManager.hasBooster(id)) {
            return;
        }
        BoosterProfile profile = configManager.profile(id);
        // The profile's set is copied into a mutable LinkedHashSet that keeps its order. The
        // clicked family is then flipped and the result converted to config keys.
        Set<EventFamily> events = new LinkedHashSet<>(profile.enabledEvents());
        if (events.contains(family)) {
            events.remove(family);
        } else {
            events.add(family);
        }
        saveBooster(player, id, "enabled-events", configManager.eventKeys(events), id + ".enabled-events");
        openBoosterEvents(player, id);
    }

    private void clickDisabledWorlds(Player player, BoosterTarget target, int slot) {
        if (slot == 45) {
            openTargetMain(player, target);
            return;
        }
        if (slot == 53) {
            player.closeInventory();
            return;
        }
        World world = worldBySlot(slot);
        if (world == null) {
            return;
        }
        // disabledWorlds() returns a fresh copy, so these edits touch config only through the
        // setConfigValue call below.
        Set<String> disabled = disabledWorlds();
        if (containsIgnoreCase(disabled, world.getName())) {
            // removeIf drops every entry matching the world name in any case, so "World" and
            // "world" are both removed by a single click.
            disabled.removeIf(value -> value.equalsIgnoreCase(world.getName()));
        } else {
            disabled.add(world.getName());
        }
        configManager.setConfigValue("disabled-worlds", new ArrayList<>(disabled));
        // invalidateAll follows this change just as it follows each global toggle in toggleConfig.
        activeBoosterService.invalidateAll();
        messages.send(player, "editor-saved", Map.of("setting", "disabled-worlds"));
        openDisabledWorlds(player, target);
    }

    private void clickActive(Player player, BoosterTarget target, int slot, String boosterId) {
        if (slot == 45) {
            openTargetMain(player, target);
            return;
        }
        if (slot == 49) {
            openActive(player, target);
            return;
        }
        if (slot == 53) {
            player.closeInventory();
            return;
        }
        // The booster shown in the slot when the menu opened, even if others have ended since
        if (boosterId != null) {
            // removeById reports how many boosters were removed. The message is sent only when
            // that count is above zero, but the list is redrawn either way.
            int removed = activeBoosterService.removeById(boosterId);
            if (removed > 0) {
                messages.send(player, "removed-active", Map.of("amount", Integer.toString(removed)));
            }
            openActive(player, target);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A chat prompt left open must not take what the player types after joining again
        inputGuiService.clearPendingInput(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Only players with a prompt waiting are intercepted; all other chat passes through
        // untouched.
        if (!inputGuiService.hasPendingInput(event.getPlayer().getUniqueId())) {
            return;
        }
        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        String message = event.getMessage();
        // The text is read before scheduling, and the handler runs on the main server thread
        // through runTask because AsyncPlayerChatEvent can fire off that thread.
        Bukkit.getScheduler().runTask(plugin, () -> inputGuiService.handleChatInput(event.getPlayer(), message));
    }

    private void createBooster(Player player, BoosterTarget target, String input) {
        // The pattern is checked after normalizeId. It allows 2 to 32 characters from lowercase
        // letters, digits, underscore and hyphen, so "weekend_2x" passes and "a" fails.
        String id = configManager.normalizeId(input);
        if (!id.matches("[a-z0-9_-]{2,32}")) {
            messages.send(player, "invalid-id");
            openBoosters(player, target);
            return;
        }
        // Existing ids are refused before createBooster is called, so an existing preset is never
        // overwritten from here.
        if (configManager.hasBooster(id)) {
            messages.send(player, "booster-exists");
            openBoosters(player, target);
            return;
        }
        configManager.createBooster(id, target);
        messages.send(player, "editor-created", Map.of("booster", id));
        // After a successful create, the new booster's editor opens straight away.
        openBooster(player, id);
    }

    private void deleteBooster(Player player, String id, String input) {
        // Any answer other than delete, ignoring case, cancels and reopens the booster editor.
        if (!input.equalsIgnoreCase("delete")) {
            messages.send(player, "editor-cancelled");
            openBooster(player, id);
            return;
        }
        // The count covers booster ids for every target, so deletion is refused only when a single
        // preset exists in total.
        if (configManager.boosterIds().size() <= 1) {
            messages.send(player, "cannot-delete-last-booster");
            openBooster(player, id);
            return;
        }
        configManager.deleteBooster(id);
        messages.send(player, "editor-deleted", Map.of("booster", id));
        openMain(player);
    }

    private void prompt(
            Player player,
            String dialogId,
            String title,
            String format,
            String currentValue,
            Runnable reopen,
            Consumer<String> consumer
    ) {
        // The maximum input length comes from the dialog id through maxLength, and the format hint
        // is passed into the prompt text.
        inputGuiService.openInput(player, new InputPrompt(
                dialogId,
                title,
                "{muted}Expected input: {white}{format}",
                "{white}Value",
                currentValue,
                format,
                format,
                maxLength(dialogId)
        ), consumer, reopen);
    }

    @Override
    public boolean suppressNextInventoryClose(Player player) {
        Inventory topInventory = player.getOpenInventory().getTopInventory();
        // Nothing is flagged and false is returned unless the top inventory is one of these editor
        // menus.
        if (!(topInventory.getHolder() instanceof MenuHolder)) {
            return false;
        }
        suppressNextClose.add(player.getUniqueId());
        return true;
    }

    @Override
    public void clearNativeDialogCloseSuppression(Player player) {
        suppressNextClose.remove(player.getUniqueId());
    }

    /**
     * Lengths depend on the dialog id. The confirm prompt allows 16 characters, number and
     * duration prompts 32, and every other prompt 256.
     */
    private int maxLength(String dialogId) {
        return switch (dialogId) {
            case "editor-confirm-input" -> 16;
            case "editor-number-input", "editor-duration-input" -> 32;
            default -> 256;
        };
    }

    private void toggleConfig(Player player, String path, String setting, Runnable reopen) {
        // A missing path reads as false, so the first toggle of an absent setting writes true.
        boolean newValue = !configManager.config().getBoolean(path, false);
        configManager.setConfigValue(path, newValue);
        activeBoosterService.invalidateAll();
        messages.send(player, "editor-saved", Map.of("setting", setting));
        reopen.run();
    }

    private void toggleBooster(Player player, String id, String path, String setting, Runnable reopen) {
        // The flag is read from the booster's raw YAML, where a missing key counts as false, and
        // the flipped value is saved through saveBooster.
        YamlConfiguration booster = configManager.booster(id);
        boolean newValue = !booster.getBoolean(path, false);
        saveBooster(player, id, path, newValue, setting);
        reopen.run();
    }

    /**
     * The setting argument is only the label shown in the editor-saved message; path is the key
     * actually written.
     */
    private void saveBooster(Player player, String id, String path, Object value, String setting) {
        configManager.setBoosterValue(id, path, value);
        messages.send(player, "editor-saved", Map.of("setting", setting));
    }

    /**
     * This version shows the global event setting used on the main menu. The overload below shows
     * a single booster's enabled events.
     */
    private ItemStack eventToggle(EventFamily family) {
        return toggleItem(pretty(family.configKey()), configManager.isEventEnabled(family),
                "Boost " + pretty(family.configKey()) + " item drops.");
    }

    private ItemStack teamMultiplierItem() {
        // Clicking this item at slot 22 in clickMain flips settings.team-multiplier.enabled, and
        // the reopened menu redraws it from that value.
        boolean enabled = configManager.teamMultiplierEnabled();
        String color = enabled ? "#3ecf8e" : "#ff5d73";
        String status = enabled ? "Enabled" : "Disabled";
        return item(
                Material.PLAYER_HEAD,
                color + "Team Multiplier",
                List.of(
                        "#ffffffHidden passive multiplier from online team members.",
                        "#ffffffPer member: #03fc88" + activeBoosterService.formatMultiplier(configManager.teamMultiplierPerOnlineMember()) + "x",
                        "#ffffffCap: #03fc88" + activeBoosterService.formatMultiplier(configManager.teamMultiplierCap()) + "x",
                        "",
                        "#a7b8b0Requires FoTeams.",
                        "#a7b8b0Disabled automatically when FoTeams is not installed.",
                        "",
                        color + status,
                        "#a7b8b0Click to toggle."
                )
        );
    }

    private ItemStack eventToggle(BoosterProfile profile, EventFamily family) {
        boolean enabled = profile.enabledEvents().contains(family);
        return toggleItem(pretty(family.configKey()), enabled,
                "Allow this booster to affect " + pretty(family.configKey()) + ".");
    }

    private ItemStack toggleItem(String name, boolean enabled, String description) {
        // Enabled shows as lime dye and disabled as red dye. Click handlers act by slot, never by
        // the material shown.
        Material material = enabled ? Material.LIME_DYE : Material.RED_DYE;
        String color = enabled ? "#3ecf8e" : "#ff5d73";
        String status = enabled ? "Enabled" : "Disabled";
        return item(material, color + name, List.of("#ffffff" + description, "", color + status));
    }

    private ItemStack closeItem() {
        return item(
                materialFromGui("items.close.material", Material.BARRIER),
                configManager.gui().getString("items.close.name", "#ff5d73Close"),
                configManager.gui().getStringList("items.close.lore")
        );
    }

    private ItemStack backItem() {
        return item(
                materialFromGui("items.back.material", Material.ARROW),
                configManager.gui().getString("items.back.name", "#03fc88Back"),
                configManager.gui().getStringList("items.back.lore")
        );
    }

    private void fill(Inventory inventory) {
        // A single filler stack is built and placed in every slot. The GUI config can override its
        // material and name.
        ItemStack filler = item(
                materialFromGui("items.filler.material", Material.GRAY_STAINED_GLASS_PANE),
                configManager.gui().getString("items.filler.name", " "),
                List.of()
        );
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // When getItemMeta returns null, the plain stack is returned without a name or lore.
        if (meta != null) {
            meta.setDisplayName(ColorUtil.color(name));
            meta.setLore(ColorUtil.color(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * This repeats the layout walk in openBoosters with the same filter and slot skips. A drift
     * between the two would map clicks to the wrong booster.
     */
    private String boosterBySlot(int slot, BoosterTarget target) {
        int currentSlot = 10;
        for (String id : configManager.boosterIds()) {
            BoosterProfile profile = configManager.profile(id);
            if (profile == null || profile.target() != target) {
                continue;
            }
            if (currentSlot == 17 || currentSlot == 26 || currentSlot == 35) {
                currentSlot += 2;
            }
            if (currentSlot >= 44) {
                return null;
            }
            if (currentSlot == slot) {
                return id;
            }
            currentSlot++;
        }
        return null;
    }

    private EventFamily eventBySlot(int slot) {
        return switch (slot) {
            case 10 -> EventFamily.BLOCK_BREAK;
            case 11 -> EventFamily.MOB_KILL;
            case 12 -> EventFamily.FISHING;
            case 13 -> EventFamily.SHEARING;
            case 14 -> EventFamily.CRAFTING;
            case 15 -> EventFamily.EXPLOSIONS;
            default -> null;
        };
    }

    /**
     * This repeats the walk in openDisabledWorlds over Bukkit.getWorlds(). It returns null for
     * filler slots and once slot 44 is reached.
     */
    private World worldBySlot(int slot) {
        int currentSlot = 10;
        for (World world : Bukkit.getWorlds()) {
            if (currentSlot == 17 || currentSlot == 26 || currentSlot == 35) {
                currentSlot += 2;
            }
            if (currentSlot >= 44) {
                return null;
            }
            if (currentSlot == slot) {
                return world;
            }
            currentSlot++;
        }
        return null;
    }

    private Material materialFromGui(String path, Material fallback) {
        // If the GUI path is unset, the fallback's own name is looked up; configManager.material
        // is also given the fallback.
        return configManager.material(configManager.gui().getString(path, fallback.name()), fallback);
    }

    private String title(String key, String fallback) {
        // Titles come from titles.<key> in the GUI config, with the given fallback when the key is
        // absent.
        return ColorUtil.color(configManager.gui().getString("titles." + key, fallback));
    }

    private BoosterTarget target(String value) {
        return BoosterTarget.from(value);
    }

    private boolean foLevelsAvailable() {
        // Reads the plugin manager's enabled state each time it is called, so a menu redraw
        // reflects the current state.
        return plugin.getServer().getPluginManager().isPluginEnabled("FoLevels");
    }

    /**
     * Splits on commas, trims each part and skips blank parts; for example "a, ,b" becomes [a, b].
     */
    private List<String> splitList(String input) {
        List<String> values = new ArrayList<>();
        for (String part : input.split(",")) {
            String value = part.trim();
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return values;
    }

    private String eventList(Set<EventFamily> families) {
        // An empty set shows none, and a set holding every EventFamily shows all; otherwise the
        // config keys are joined with commas.
        if (families.isEmpty()) {
            return "none";
        }
        if (families.size() == EventFamily.values().length) {
            return "all";
        }
        return String.join(", ", families.stream().map(EventFamily::configKey).toList());
    }

    private String blankAsCurrent(String value) {
        // Null and blank both mean the booster binds to the claimer's current world.
        return value == null || value.isBlank() ? "current world on use" : value;
    }

    private Set<String> disabledWorlds() {
        // Each call returns a new mutable copy that keeps config order and drops exact duplicates.
        return new LinkedHashSet<>(configManager.config().getStringList("disabled-worlds"));
    }

    private String disabledWorldsDisplay() {
        Set<String> disabled = disabledWorlds();
        return disabled.isEmpty() ? "none" : String.join(", ", disabled);
    }

    /**
     * This is a linear scan with equalsIgnoreCase, because the set itself compares names by exact
     * case.
     */
    private boolean containsIgnoreCase(Set<String> values, String target) {
        for (String value : values) {
            if (value.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a config key on hyphens and capitalises each piece, so "block-break" becomes "Block
     * Break". Empty pieces from doubled hyphens are skipped.
     */
    private String pretty(String input) {
        String[] parts = input.split("-");
        List<String> words = new ArrayList<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                words.add(part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1));
            }
        }
        return String.join(" ", words);
    }

    private Double parseDouble(String input) {
        try {
            // Returns null instead of throwing on input that does not parse, so callers can show
            // invalid-number.
            return Double.parseDouble(input);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private Integer parseInteger(String input) {
        try {
            // Integer.parseInt rejects surrounding spaces and values outside the int range, and
            // both cases return null here.
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * One constant per menu; onClick switches on it to pick the click handler.
     */
    private enum MenuType {
        SELECTOR,
        MAIN,
        BOOSTERS,
        BOOSTER,
        BOOSTER_EVENTS,
        DISABLED_WORLDS,
        ACTIVE
    }

    /**
     * Marks an inventory as an editor menu. value holds a target name for the main, list, worlds
     * and active menus, a booster id for the booster and events menus, and null for the selector.
     */
    private static final class MenuHolder implements InventoryHolder {
        private final MenuType type;
        private final String value;
        /**
         * Filled only by openActive, mapping each drawn slot to the booster id shown there.
         */
        private final Map<Integer, String> activeIds = new HashMap<>();
        /**
         * Assigned right after createInventory, because the inventory can only be created once the
         * holder exists.
         */
        private Inventory inventory;

        private MenuHolder(MenuType type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
