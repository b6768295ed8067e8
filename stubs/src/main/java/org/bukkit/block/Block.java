// Stand-in (stubs/) for Bukkit's Block: a block whose drop is one item of its own material.
package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public record Block(Location getLocation, Material getType) {
    public World getWorld() {
        return getLocation.getWorld();
    }

    public List<ItemStack> getDrops() {
        return List.of(new ItemStack(getType));
    }
}
