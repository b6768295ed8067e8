// Stand-in (stubs/) for Bukkit's LivingEntity: a mob that may have been killed by a player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class LivingEntity extends Entity {
    private Player killer;

    public LivingEntity(World world, String name, UUID uniqueId) {
        super(world, name, uniqueId);
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
