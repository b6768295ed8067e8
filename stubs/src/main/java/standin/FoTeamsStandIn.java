// Stand-in (stubs/) for the FoTeams plug-in: holds teams of player ids and answers getTeam(UUID),
// which FoTeamsHook calls by reflection.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public class FoTeamsStandIn extends JavaPlugin {
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Team getTeam(UUID playerId) {
        return teams.values().stream().filter(team -> team.getMembers().contains(playerId)).findFirst().orElse(null);
    }

    /** Makes a team, taking its members out of any other team. */
    public Team createTeam(String id, String name, Set<UUID> members) {
        teams.values().forEach(team -> team.getMembers().removeAll(members));
        Team team = new Team(id, name, members);
        teams.put(id, team);
        return team;
    }

    public static final class Team {
        private final String id;
        private final String name;
        private final Set<UUID> members;

        public Team(String id, String name, Set<UUID> members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Set<UUID> getMembers() {
            return members;
        }
    }
}
