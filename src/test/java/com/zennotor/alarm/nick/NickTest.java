package com.zennotor.alarm.nick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class NickTest extends AlarmTestBase {

    // 41: /nick <name> and /nick off; ops with minecraftalarm.nick.seereal learn the real name
    @Test
    void nickAndNickOff() {
        run("join Alice op", "join Bob", "join Carl", "as Bob nick Shadow");
        assertEquals("Shadow", player("Bob").getDisplayName());
        assertEquals("Shadow", player("Bob").getPlayerListName());
        assertTrue(received("Bob").contains("Dein Nick ist jetzt: §fShadow"));
        assertTrue(received("Alice").contains("Bob is nicked as Shadow"));
        assertFalse(received("Carl").contains("nicked"));
        run("as Bob nick off");
        assertEquals("Bob", player("Bob").getDisplayName());
        assertTrue(received("Bob").contains("Dein Nick wurde entfernt."));
    }

    // 41: the stored nick comes back on the next join, also into the team's tab name
    @Test
    void nickRestoredOnJoin() {
        run("join Bob", "as Bob alarm team create Wolves", "as Bob nick Shadow");
        Player bob = player("Bob");
        run("quit Bob");
        // a new login starts with the account name, as the server gives it
        bob.setDisplayName("Bob");
        bob.setPlayerListName("Bob");
        run("join Bob");
        assertEquals("Shadow", player("Bob").getDisplayName());
        assertTrue(player("Bob").getPlayerListName().endsWith("[Wolves] §rShadow"));
    }

    // 41: players only, usage without a name, tab completion of off/reset
    @Test
    void nickRefusalsAndCompletion() {
        run("nick Shadow", "join Bob", "as Bob nick");
        assertTrue(output.stream().anyMatch(line -> line.endsWith("[Alarm] Player only.")));
        assertTrue(received("Bob").contains("Usage: /nick <name|off>"));
        assertEquals(List.of("off"), plugin.getCommand("nick").tabComplete(player("Bob"), "nick", new String[] {"o"}));
        assertEquals(List.of("reset"), plugin.getCommand("nick").tabComplete(player("Bob"), "nick", new String[] {"R"}));
    }
}
