package com.zennotor.alarm.announcement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import org.junit.jupiter.api.Test;

class AnnouncementTest extends AlarmTestBase {

    // 37: /alarm announcement <title> | <subtitle> shows a title to all and a chat line
    @Test
    void announcementTitleAndChat() {
        run("join Alice op", "join Bob", "as Alice alarm announcement Server startet | In 5 | Min");
        String bob = received("Bob");
        assertTrue(bob.contains("[title] Server startet | In 5 | Min"));
        assertTrue(bob.contains("[Announcement] Server startet §7- In 5 | Min"));
        assertTrue(received("Alice").contains("Announcement gesendet."));
    }

    // 37: usage without subtitle words, blank title refused; without a pipe the first word is the title
    // and the subtitle is wrapped to two lines of 42 characters, the rest cut with "..."
    @Test
    void announcementParsingAndWrapping() {
        run("join Alice op", "as Alice alarm announcement Achtung", "as Alice alarm announcement | nur Untertitel",
                "as Alice alarm announcement Achtung" + " lang".repeat(30));
        String alice = received("Alice");
        assertTrue(alice.contains("Benutzung: §f/alarm anouncement <Titel> | <Untertitel>"));
        assertTrue(alice.contains("Titel darf nicht leer sein."));
        String line = "lang" + " lang".repeat(7);
        assertTrue(alice.contains("[title] Achtung | " + line + "\n" + line + "...\n"));
    }

    // 37: the announcements channel decides how a broadcast arrives
    @Test
    void notificationChannels() {
        run("join Alice");
        String[][] cases = {{"ACTIONBAR", "[actionbar] "}, {"TITLE", "[title] "}, {"BOSSBAR", "[bossbar] "}, {"unknown", "§"}};
        for (String[] c : cases) {
            config("ui.channels.announcements", c[0]);
            player("Alice").getReceived().clear();
            run("alarm stop");
            assertTrue(player("Alice").getReceived().stream()
                    .anyMatch(line -> line.startsWith(c[1]) && line.contains("Alarm stopped.")), c[0]);
        }
        config("ui.channels.announcements", "NONE");
        player("Alice").getReceived().clear();
        run("alarm stop");
        assertFalse(received("Alice").contains("Alarm stopped."));
    }

    // 37: /alarm togglesound switches the player's sounds, players only
    @Test
    void toggleSound() {
        run("join Alice", "as Alice alarm togglesound");
        assertFalse(plugin.getDataManager().hasSoundEnabled(player("Alice").getUniqueId()));
        run("as Alice alarm togglesound", "alarm togglesound");
        assertTrue(plugin.getDataManager().hasSoundEnabled(player("Alice").getUniqueId()));
        assertTrue(received("Alice").contains("Sounds §cdeaktiviert"));
        assertTrue(received("Alice").contains("Sounds §aaktiviert"));
        assertTrue(output.stream().anyMatch(line -> line.endsWith("[Alarm] Player only.")));
    }
}
