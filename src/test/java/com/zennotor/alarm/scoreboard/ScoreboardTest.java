/*
 * Tests the scoreboard that is redrawn every second: the sidebar lines, the tab header and footer
 * sent to each player, and the name-tag teams. It also tests the premium layout command, which
 * refuses layouts without premium, refuses unknown names, and refuses custom until
 * custom-scoreboard and its lines are configured and reloaded.
 */
package com.zennotor.alarm.scoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.util.List;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

class ScoreboardTest extends AlarmTestBase {

    /**
     * Joins the score entries of the player's sidebar objective into one text, one per line. The
     * player must already have a sidebar objective, because this reads it without a null check.
     */
    private String sidebar(String name) {
        return String.join("\n", player(name).getScoreboard().getObjective(DisplaySlot.SIDEBAR).getScores().keySet());
    }

    // 38: sidebar, tab header/footer and name-tag team are drawn every second
    @Test
    void sidebarTabAndNameTags() throws Exception {
        // Twenty ticks give one full redraw before the sidebar, tab and team are checked.
        run("join Alice", "as Alice alarm team create Wolves", "tick 20");
        assertTrue(sidebar("Alice").contains("§fTeam: §bWolves"));
        assertTrue(received("Alice").contains("[tab] §c§lMINECRAFT ALARM  §c● GESTOPPT | "));
        assertTrue(received("Alice").contains("■ Wolves §7(1)"));
        Scoreboard board = player("Alice").getScoreboard();
        // The name-tag team is registered as t_ plus the team name in lower case, and its only
        // entry is Alice.
        assertEquals(Set.of("Alice"), board.getTeam("t_wolves").getEntries());
    }

    // 38: /alarm scoreboard layout (premium): refused without premium, then set; unknown refused; custom
    // refused until custom-scoreboard and its lines are configured
    @Test
    void scoreboardLayout() throws Exception {
        // Without premium the layout command is refused.
        run("join Alice", "as Alice alarm scoreboard layout compact");
        assertTrue(received("Alice").contains("Dieses Feature ist nur mit aktivem Premium verfügbar."));
        premium();
        // Compact is accepted, fancy is not a known layout, and custom is refused because its
        // settings are not configured yet.
        run("as Alice alarm scoreboard layout compact", "as Alice alarm scoreboard layout fancy",
                "as Alice alarm scoreboard layout custom");
        String alice = received("Alice");
        assertTrue(alice.contains("Dein Scoreboard-Layout wurde auf §fcompact §agesetzt."));
        assertTrue(alice.contains("Unbekanntes Layout. Nutze: §fdefault§7, §fcompact§7, §fcompetitive§7, §fminimal"));
        assertTrue(alice.contains("braucht §fscoreboard.premium.custom-scoreboard"));
        assertTrue(sidebar("Alice").contains("§c§lALARM §7| §cAUS"));
        config("scoreboard.premium.custom-scoreboard", true);
        config("scoreboard.premium.custom-lines", List.of("&fHallo %player% (%team%)"));
        // The reload loads the custom settings. %player% becomes Alice and %team% becomes No Team,
        // because Alice has not joined a team.
        plugin.reloadPlugin();
        run("as Alice alarm scoreboard layout custom");
        assertTrue(sidebar("Alice").contains("§fHallo Alice (No Team)"));
    }
}
