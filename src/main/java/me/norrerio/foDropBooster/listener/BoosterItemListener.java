/*
 * Turns a right-click with a booster item into an active booster. onInteract reads booster data
 * from the held item through BoosterItemService and asks ActiveBoosterService to activate it. Only
 * on success does it consume one item, message the player, optionally broadcast global or world
 * boosters, and refresh the boss bars. Message placeholders come from replacements(); quitting
 * players have their boss bar session cleared.
 */
package me.norrerio.foDropBooster.listener;

import java.util.Map;
import java.util.Optional;

import me.norrerio.foDropBooster.booster.ActivationResult;
import me.norrerio.foDropBooster.booster.ActiveBooster;
import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.BoosterItemData;
import me.norrerio.foDropBooster.booster.BoosterItemService;
import me.norrerio.foDropBooster.booster.BoosterType;
import me.norrerio.foDropBooster.bossbar.BossbarService;
import me.norrerio.foDropBooster.config.ConfigManager;
import me.norrerio.foDropBooster.message.MessageService;
import me.norrerio.foDropBooster.util.FormatUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class BoosterItemListener implements Listener {
    private final ConfigManager configManager;
    private final MessageService messages;
    private final BoosterItemService boosterItemService;
    private final ActiveBoosterService activeBoosterService;
    private final BossbarService bossbarService;

    public BoosterItemListener(
        ConfigManager configManager,
        MessageService messages,
        BoosterItemService boosterItemService,
        ActiveBoosterService activeBoosterService,
        BossbarService bossbarService
    ) {
        this.configManager = configManager;
        this.messages = messages;
        this.boosterItemService = boosterItemService;
        this.activeBoosterService = activeBoosterService;
        this.bossbarService = bossbarService;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // The event fires separately for each hand; only the main-hand call is handled, so one
        // click activates at most once.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = player.getInventory().getItemInMainHand();
        Optional<BoosterItemData> data = this.boosterItemService.read(item);
        if (data.isEmpty()) {
            return;
        }

        // Cancelled as soon as a booster item is recognised, before activation, so the item's
        // normal use is blocked even when activation fails.
        event.setCancelled(true);
        ActivationResult result = this.activeBoosterService.activate(player, data.get());
        if (!result.success()) {
            this.messages.send(player, result.messageKey());
            return;
        }

        // The item is consumed only after a successful activation; a refused activation leaves it
        // in the hand.
        consumeOne(player, item);
        ActiveBooster booster = result.booster();
        this.messages.send(player, "activated", replacements(player, booster));

        // Both broadcast settings default to true; world boosters are announced only to players
        // whose world name matches the booster's world ignoring case, and other booster types are
        // not broadcast.
        if (booster.type() == BoosterType.GLOBAL && this.configManager.config().getBoolean("broadcast.global", true)) {
            Bukkit.broadcastMessage(this.messages.render(this.configManager.messages().getString("messages.activated-global", ""), replacements(player, booster)));
        } else if (booster.type() == BoosterType.WORLD && this.configManager.config().getBoolean("broadcast.world", true)) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getWorld().getName().equalsIgnoreCase(booster.worldName())) {
                    online.sendMessage(this.messages.render(this.configManager.messages().getString("messages.activated-world", ""), replacements(player, booster)));
                }
            }
        }
        this.bossbarService.refreshNow();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        this.bossbarService.clearSession(event.getPlayer());
    }

    /**
     * Team falls back to the literal "team" and world to the player's current world when blank;
     * duration is whole seconds, so 90500 ms becomes 90 before FormatUtil.duration formats it.
     */
    private Map<String, String> replacements(Player player, ActiveBooster booster) {
        return Map.of(
            "player", player.getName(),
            "target", booster.target().display(),
            "type", booster.type().display(),
            "team", booster.teamName() == null || booster.teamName().isBlank() ? "team" : booster.teamName(),
            "world", booster.worldName() == null || booster.worldName().isBlank() ? player.getWorld().getName() : booster.worldName(),
            "multiplier", this.activeBoosterService.formatMultiplier(booster.multiplier()),
            "duration", FormatUtil.duration(booster.durationMillis() / 1000L)
        );
    }

    /**
     * A stack of one or fewer is replaced with air; otherwise e.g. 3 drops to 2 and the reduced
     * stack is written back to the main hand.
     */
    private void consumeOne(Player player, ItemStack item) {
        if (item.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            return;
        }
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItemInMainHand(item);
    }
}
