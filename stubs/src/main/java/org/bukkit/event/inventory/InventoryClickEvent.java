// Stand-in (stubs/) for Bukkit's InventoryClickEvent: a click on a raw slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final int rawSlot;
    private final HumanEntity whoClicked;
    private ItemStack currentItem;

    public InventoryClickEvent(InventoryView view, int rawSlot, HumanEntity whoClicked, ItemStack currentItem) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.whoClicked = whoClicked;
        this.currentItem = currentItem;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    /**
     * Only replaces the stored item; Bukkit writes it into the clicked slot of the view.
     */
    public void setCurrentItem(ItemStack item) {
        this.currentItem = item;
    }
}
