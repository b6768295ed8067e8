// Stand-in (stubs/) for Bukkit's World: a named world that prints the items dropped into it.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;
    private final String name;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        server.print("[" + name + "] dropped " + item + " at " + location);
        return new Item(this, item.clone());
    }
}
