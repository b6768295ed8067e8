// Stand-in (stubs/) for Bukkit's Entity: an id, a name and a place.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    private final String name;
    protected World world;

    public Entity(World world, String name, UUID uniqueId) {
        this.world = world;
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Always the world spawn here, unlike Bukkit's actual entity position.
     */
    public Location getLocation() {
        return world.getSpawnLocation();
    }
}
