// Stand-in (stubs/) for Bukkit's Inventory: numbered slots of item stacks, merged as the game merges them.
package org.bukkit.inventory;

import java.util.HashMap;

/**
 * Unlike Bukkit, where Inventory is an interface without getTitle, this is a class holding its own
 * slots and title. setItem keeps the passed stack itself, where CraftBukkit stores a copy. A null
 * item given to addItem throws NullPointerException here, where Bukkit rejects it with
 * IllegalArgumentException.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int remaining = item.getAmount();
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                ItemStack present = contents[slot];
                if (present != null && present.isSimilar(item)) {
                    int moved = Math.min(remaining, item.getMaxStackSize() - present.getAmount());
                    if (moved > 0) {
                        present.setAmount(present.getAmount() + moved);
                        remaining -= moved;
                    }
                }
            }
            for (int slot = 0; slot < contents.length && remaining > 0; slot++) {
                if (contents[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, item.getMaxStackSize()));
                    contents[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(index, rest);
            }
        }
        return leftover;
    }
}
