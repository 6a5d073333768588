// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {

    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        Objective objective = new Objective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /**
     * Here several objectives may share a slot and the first registered wins, whereas Bukkit keeps
     * only the one last set to it.
     */
    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(objective -> objective.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team(name);
        teams.put(name, team);
        return team;
    }
}
