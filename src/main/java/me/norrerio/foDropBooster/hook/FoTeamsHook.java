/*
 * Reads a player's team from the FoTeams plugin by reflection alone, so this plugin starts without
 * it. FoTeams' getTeam(UUID) gives the player's team or null; the team's getId, getName and
 * getMembers (player UUIDs) are read by name, and members are counted as online when the server
 * knows them. Without FoTeams enabled, available() is false and teamOf is empty.
 */
package me.norrerio.foDropBooster.hook;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class FoTeamsHook {

    private final JavaPlugin plugin;

    public FoTeamsHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean available() {
        return plugin.getServer().getPluginManager().isPluginEnabled("FoTeams");
    }

    public Optional<TeamInfo> teamOf(Player player) {
        if (player == null || !available()) {
            return Optional.empty();
        }
        Plugin foTeams = plugin.getServer().getPluginManager().getPlugin("FoTeams");
        try {
            Object team = foTeams.getClass().getMethod("getTeam", UUID.class).invoke(foTeams, player.getUniqueId());
            if (team == null) {
                return Optional.empty();
            }
            Class<?> teamClass = team.getClass();
            String id = String.valueOf(teamClass.getMethod("getId").invoke(team));
            String name = String.valueOf(teamClass.getMethod("getName").invoke(team));
            int online = 0;
            for (Object member : (Collection<?>) teamClass.getMethod("getMembers").invoke(team)) {
                if (member instanceof UUID memberId && Bukkit.getPlayer(memberId) != null) {
                    online++;
                }
            }
            return Optional.of(new TeamInfo(id, name, online));
        } catch (ReflectiveOperationException | ClassCastException exception) {
            plugin.getLogger().warning("Could not read the FoTeams team of " + player.getName() + ": " + exception.getMessage());
            return Optional.empty();
        }
    }

    public record TeamInfo(String id, String name, int onlineMembers) {
    }
}
