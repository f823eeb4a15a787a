// Stand-in for the game's Scoreboard: its teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        return teams.computeIfAbsent(name, PlayerTeam::new);
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return new ArrayList<>(teams.values());
    }
}
