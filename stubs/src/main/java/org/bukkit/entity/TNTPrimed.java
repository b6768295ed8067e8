// Stand-in (stubs/) for Bukkit's TNTPrimed: lit TNT that remembers who lit it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(World world, Entity source) {
        super(world, "Primed TNT", UUID.randomUUID());
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
