/*
 * Checks three things: that /alarm debug writes debug.enabled into config.yml on disk, that /alarm
 * help shows topic help or the general help for an unknown topic, and that tab completion of
 * /alarm lists subcommands and arguments by prefix, with admin-only choices only for ops.
 */
package com.zennotor.alarm.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DebugHelpTest extends AlarmTestBase {

    /**
     * Calls the command's tab completion directly, with the player as sender and label "alarm".
     * The last argument is the partial word being completed.
     */
    private List<String> complete(String name, String... args) {
        return plugin.getCommand("alarm").tabComplete(player(name), "alarm", args);
    }

    // 42: /alarm debug on|off|status writes debug.enabled to config.yml
    @Test
    void debugOnOffStatus() {
        run("join Alice op", "as Alice alarm debug on", "as Alice alarm debug status");
        // Reads config.yml from the data folder on disk, so the value was saved and not only set
        // in memory.
        assertTrue(YamlConfiguration.loadConfiguration(plugin.getDataFolder().toPath().resolve("config.yml").toFile())
                .getBoolean("debug.enabled"));
        // "maybe" is refused as an invalid value, and the earlier off still leaves debug.enabled
        // false.
        run("as Alice alarm debug off", "as Alice alarm debug maybe");
        assertFalse(plugin.getConfig().getBoolean("debug.enabled"));
        String alice = received("Alice");
        assertTrue(alice.contains("Debug-Modus ist jetzt §aAKTIVIERT"));
        assertTrue(alice.contains("Debug-Modus: §aON"));
        assertTrue(alice.contains("Debug-Modus ist jetzt §cDEAKTIVIERT"));
        assertTrue(alice.contains("Ungültiger Wert."));
    }

    // 42: /alarm help [topic]: a topic shows its own help, an unknown one the general help; admin gate
    @Test
    void helpTopics() {
        // Bob is not op, so his debug on is refused and debug.enabled stays false.
        run("join Alice op", "join Bob", "as Alice alarm help team", "as Alice alarm help bogus", "as Bob alarm debug on");
        String alice = received("Alice");
        assertTrue(alice.contains("Eigenes Team erstellen"));
        assertTrue(alice.contains("Keine Hilfe für '§fbogus§c' gefunden."));
        assertTrue(alice.contains("Diese Hilfe"));
        assertTrue(received("Bob").contains("No permission."));
        assertFalse(plugin.getConfig().getBoolean("debug.enabled"));
    }

    // 42: tab completion of /alarm; admin-only choices only for admins
    @Test
    void tabCompletion() {
        run("join Alice op", "join Bob");
        // Only subcommands starting with "de" are kept, in the order the completer returns them.
        assertEquals(List.of("debug", "deadchat", "deathchat"), complete("Alice", "de"));
        assertEquals(List.of("on", "off", "status"), complete("Alice", "debug", ""));
        assertEquals(List.of("team"), complete("Alice", "help", "t"));
        assertEquals(List.of("request", "rename", "random"), complete("Alice", "team", "r"));
        // "random" is offered to Alice (op) but not to Bob.
        assertEquals(List.of("request", "rename"), complete("Bob", "team", "r"));
    }
}
