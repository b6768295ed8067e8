/*
 * Multiplies the drops of vanilla events by the effective boost of the player who caused them:
 * blocks a player broke, mobs a player killed, caught fish, shearing, crafted results, and the
 * blocks of TNT a player lit. boostedCopy is also used by FoDropsRewardBridge for FoDrops rewards.
 */
package me.norrerio.foDropBooster.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ThreadLocalRandom;

import me.norrerio.foDropBooster.booster.ActiveBoosterService;
import me.norrerio.foDropBooster.booster.EffectiveBoost;
import me.norrerio.foDropBooster.booster.EventFamily;
import me.norrerio.foDropBooster.config.ConfigManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class DropBoostListener implements Listener {
    private final ConfigManager configManager;
    private final ActiveBoosterService activeBoosterService;

    public DropBoostListener(JavaPlugin plugin, ConfigManager configManager, ActiveBoosterService activeBoosterService) {
        this.configManager = configManager;
        this.activeBoosterService = activeBoosterService;
    }

    /**
     * Returns the same instance when the player has no active boost for the family; otherwise a
     * copy whose amount is multiplied (the whole part always, the fraction as a chance), capped at
     * settings.max-multiplied-amount.
     */
    public ItemStack boostedCopy(Player player, EventFamily family, ItemStack item) {
        if (player == null || item == null || item.getType().isAir()) {
            return item;
        }
        EffectiveBoost boost = activeBoosterService.effective(player, family);
        if (!boost.active()) {
            return item;
        }
        double scaled = item.getAmount() * boost.multiplier();
        long amount = (long) scaled;
        if (ThreadLocalRandom.current().nextDouble() < scaled - amount) {
            amount++;
        }
        ItemStack copy = item.clone();
        copy.setAmount((int) Math.min(configManager.maxMultipliedAmount(), amount));
        return copy;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDrop(BlockDropItemEvent event) {
        for (Item item : event.getItems()) {
            item.setItemStack(boostedCopy(event.getPlayer(), EventFamily.BLOCK_BREAK, item.getItemStack()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onMobKill(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer == null || event.getEntity() instanceof Player) {
            return;
        }
        boostAll(killer, EventFamily.MOB_KILL, event.getDrops());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item item) {
            item.setItemStack(boostedCopy(event.getPlayer(), EventFamily.FISHING, item.getItemStack()));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        List<ItemStack> drops = new ArrayList<>(event.getDrops());
        boostAll(event.getPlayer(), EventFamily.SHEARING, drops);
        event.setDrops(drops);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            event.setCurrentItem(boostedCopy(player, EventFamily.CRAFTING, event.getCurrentItem()));
        }
    }

    /**
     * Drops of blocks destroyed by TNT a player lit: while that player has an explosion boost, each
     * block drops its boosted items here with the explosion's yield as the chance, and the yield is
     * set to zero so the blocks do not drop a second time.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof TNTPrimed tnt) || !(tnt.getSource() instanceof Player player)
                || !activeBoosterService.effective(player, EventFamily.EXPLOSIONS).active()) {
            return;
        }
        float yield = event.getYield();
        event.setYield(0.0F);
        for (Block block : event.blockList()) {
            if (ThreadLocalRandom.current().nextFloat() >= yield) {
                continue;
            }
            for (ItemStack drop : block.getDrops()) {
                block.getWorld().dropItemNaturally(block.getLocation(), boostedCopy(player, EventFamily.EXPLOSIONS, drop));
            }
        }
    }

    private void boostAll(Player player, EventFamily family, List<ItemStack> drops) {
        for (ListIterator<ItemStack> iterator = drops.listIterator(); iterator.hasNext(); ) {
            iterator.set(boostedCopy(player, family, iterator.next()));
        }
    }
}
