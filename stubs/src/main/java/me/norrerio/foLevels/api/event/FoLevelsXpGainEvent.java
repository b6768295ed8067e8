// Stand-in (stubs/) for FoLevels' XP gain event, by the class name FoLevelsXpBridge loads: an amount
// of XP a player gains, which listeners may multiply.
package me.norrerio.foLevels.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class FoLevelsXpGainEvent extends CancellableEvent {
    private final Player player;
    private double amount;

    public FoLevelsXpGainEvent(Player player, double amount) {
        this.player = player;
        this.amount = amount;
    }

    public Player getPlayer() {
        return player;
    }

    public double getAmount() {
        return amount;
    }

    public void multiply(double multiplier) {
        amount *= multiplier;
    }
}
