// Stand-in (stubs/) for Bukkit's PlayerInventory: 36 slots, the first nine the hotbar.
package org.bukkit.inventory;

/**
 * setHeldItemSlot accepts any number in this stub, where Bukkit rejects a slot outside 0 to 8.
 */
public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }
}
