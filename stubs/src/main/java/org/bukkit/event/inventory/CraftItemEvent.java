// Stand-in (stubs/) for Bukkit's CraftItemEvent: taking the result out of a crafting grid.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, HumanEntity whoClicked, ItemStack result) {
        super(view, 0, whoClicked, result);
    }
}
