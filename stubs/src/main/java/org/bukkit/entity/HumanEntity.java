// Stand-in (stubs/) for Bukkit's HumanEntity: the type inventory events name their player by.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;

public class HumanEntity extends LivingEntity {
    public HumanEntity(World world, String name, UUID uniqueId) {
        super(world, name, uniqueId);
    }
}
