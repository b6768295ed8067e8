// Stand-in (stubs/) for Bukkit's PlayerEvent: an event about one player. (Here every player event
// carries the cancelled flag; only those that Bukkit lets be cancelled are ever cancelled.)
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
