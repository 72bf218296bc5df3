// Stand-in for Minecraft: named teams and which player name is on which.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamByPlayer = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }

    /**
     * A name already taken is silently replaced here; Minecraft throws instead.
     */
    public PlayerTeam addPlayerTeam(String name) {
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    public PlayerTeam getPlayersTeam(String player) { return teamByPlayer.get(player); }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamByPlayer.put(player, team);
        if (old != null) old.getPlayers().remove(player);
        team.getPlayers().add(player);
        return true;
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamByPlayer.get(player) != team) throw new IllegalStateException(player + " is not on team " + team.getName());
        teamByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
}
