// Stand-in (stubs/) for Bukkit's InventoryDragEvent: items dragged over raw slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public Inventory getInventory() {
        return view.getTopInventory();
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
