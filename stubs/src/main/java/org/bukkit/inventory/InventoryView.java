// Stand-in (stubs/) for Bukkit's InventoryView: the inventory a player looks at, with its title.
package org.bukkit.inventory;

public record InventoryView(Inventory getTopInventory) {
    public String getTitle() {
        return getTopInventory.getTitle();
    }
}
