package com.zennotor.alarm.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.util.List;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

public class DeathTest extends AlarmTestBase {

    /** Two full TRIO teams: Wolves (Alice op, Bob, Carol) and Bears (Dave, Eve, Finn). */
    public static final String[] TEAMS = {
        "join Alice op", "join Bob", "join Carol", "join Dave", "join Eve", "join Finn",
        "as Alice alarm team create Wolves", "as Alice alarm team invite Bob", "as Alice alarm team invite Carol",
        "as Bob alarm team join Wolves", "as Carol alarm team join Wolves",
        "as Dave alarm team create Bears", "as Dave alarm team invite Eve", "as Dave alarm team invite Finn",
        "as Eve alarm team join Bears", "as Finn alarm team join Bears"};

    private boolean dead(String name) {
        return plugin.getDataManager().isDead(Bukkit.getOfflinePlayer(name).getUniqueId());
    }

    private boolean banned(String name) {
        return Bukkit.getBanList(BanList.Type.NAME).isBanned(name);
    }

    // Job 16: dead players become spectators; a wiped team is kicked and the last team wins
    @Test
    void deathInRound() {
        run(TEAMS);
        run("alarm start", "kill Bob Dave", "respawn Bob");
        assertTrue(dead("Bob"));
        assertEquals(GameMode.SPECTATOR, player("Bob").getGameMode());
        // Job 17: the spectator vision lock hides the other team, not the own one
        assertFalse(player("Bob").canSee(player("Dave")));
        assertTrue(player("Bob").canSee(player("Alice")));
        run("kill Carol", "kill Alice Eve");
        assertNull(player("Alice"));
        assertTrue(printed("Alice lost connection: Your team has been eliminated."));
        assertTrue(seen("Dave").contains("Team Wolves has been eliminated!"));
        assertTrue(seen("Dave").contains("Das Team Bears hat gewonnen!"));
        assertFalse(plugin.getAlarmManager().isActive());
    }

    // Job 16 (INSTANT_BAN) and job 17 (pardon at the end of the round)
    @Test
    void instantBanAndPardonAtStop() {
        config("death.elimination-mode", "INSTANT_BAN");
        run(TEAMS);
        run("alarm start", "kill Bob Dave");
        assertTrue(banned("Bob"));
        assertNull(player("Bob"));
        assertFalse(seen("Dave").contains("eliminated"));
        run("alarm stop");
        assertFalse(banned("Bob"));
        assertFalse(dead("Bob"));
    }

    // Job 16 (premium): with team lives a death costs a life; at none left the team is out
    @Test
    void teamLives() throws Exception {
        premium();
        config("death.team-lives.enabled", true);
        config("death.team-lives.default-lives", 2);
        plugin.reloadPlugin();
        run(TEAMS);
        run("alarm start", "kill Bob Dave", "respawn Bob");
        assertTrue(seen("Alice").contains("Team Wolves hat ein Leben verloren. (1/2)"));
        assertFalse(dead("Bob"));
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
        run("kill Bob Dave");
        assertNull(player("Alice"));
        assertTrue(seen("Dave").contains("Das Team Bears hat gewonnen!"));
    }

    // Job 17: /alarm revive <player> and /alarm revive team <id>, with their refusals
    @Test
    void revive() {
        run(TEAMS);
        run("alarm revive Bob");
        assertTrue(printed("/alarm revive ist nur während aktivem Alarm erlaubt."));
        run("alarm start", "kill Bob Dave", "respawn Bob", "alarm revive Bob");
        assertTrue(printed("Player Bob has been revived."));
        assertFalse(dead("Bob"));
        assertEquals(GameMode.SURVIVAL, player("Bob").getGameMode());
        run("kill Carol", "respawn Carol", "alarm revive team nope", "alarm revive team WOLVES");
        assertTrue(printed("Team nicht gefunden: nope"));
        assertTrue(printed("3 Spieler in Team WOLVES wiederbelebt."));
        assertEquals(GameMode.SURVIVAL, player("Carol").getGameMode());
        assertTrue(seen("Carol").contains("Du wurdest wiederbelebt."));
    }

    // Job 18: dead players are muted (chat and voice) until /alarm deadchat lets them talk
    @Test
    void deadChat() {
        run(TEAMS);
        run("alarm start", "kill Carol", "respawn Carol", "chat Carol hello");
        player("Carol").setOp(true);
        assertTrue(seen("Carol").contains("Du darfst als ausgeschiedener Spieler nicht chatten."));
        assertFalse(seen("Alice").contains("hello"));
        assertFalse(player("Carol").hasPermission("voicechat.speak"));
        run("alarm deadchat chat on", "alarm deadchat voice toggle", "chat Carol again", "alarm deadchat foo on");
        assertTrue(seen("Alice").contains("[Eliminiert] [Wolves] (Carol) again"));
        assertTrue(player("Carol").hasPermission("voicechat.speak"));
        assertTrue(printed("Unbekannter Typ. Nutze chat oder voice."));
    }
}
