// Stand-in (stubs/) for FoDrops' reward event, by the class name FoDropsRewardBridge loads: a reward
// item that a player gets for an event type, which listeners may replace.
package me.norrerio.foDrops.api;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class FoDropRewardEvent extends CancellableEvent {
    private final Player player;
    private final String eventType;
    private ItemStack itemStack;

    public FoDropRewardEvent(Player player, String eventType, ItemStack itemStack) {
        this.player = player;
        this.eventType = eventType;
        this.itemStack = itemStack;
    }

    public Player getPlayer() {
        return player;
    }

    public String getEventType() {
        return eventType;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
