// Stand-in (stubs/) for Bukkit's Item: a dropped item stack in a world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack itemStack;

    public Item(World world, ItemStack itemStack) {
        super(world, "Item", UUID.randomUUID());
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}
