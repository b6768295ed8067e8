// Stand-in (stubs/) for Paper's PlayerShearEntityEvent: a sheared entity and the drops, which may be replaced.
package org.bukkit.event.player;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerShearEntityEvent extends PlayerEvent {
    private final Entity entity;
    private List<ItemStack> drops;

    public PlayerShearEntityEvent(Player player, Entity entity, List<ItemStack> drops) {
        super(player);
        this.entity = entity;
        this.drops = drops;
    }

    public Entity getEntity() {
        return entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public void setDrops(List<ItemStack> drops) {
        this.drops = drops;
    }
}
