/*
 * Tests how the plugin fills PlaceholderAPI placeholders and how it behaves when the TAB plugin is
 * also loaded. With both plugins present, each test runs scripted server steps and then checks one
 * of three things: the expanded placeholder text, the TAB config files on disk, or a player's list
 * name. Premium state and config values change partway through the tests, so the order of steps
 * inside each test matters.
 */
package com.zennotor.alarm.placeholder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennotor.alarm.AlarmTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class PlaceholderTabTest extends AlarmTestBase {

    /**
     * Asks the test base to load these two plugins as well, so placeholder expansion works and the
     * plugin takes the code paths used when TAB is present.
     */
    @Override
    protected List<String> with() {
        return List.of("PlaceholderAPI", "TAB");
    }

    /**
     * Expands placeholders as seen by Alice, so Alice must have joined before this is called.
     */
    private String papi(String text) {
        return PlaceholderAPI.setPlaceholders(player("Alice"), text);
    }

    // 39: %minecraftalarm_...% placeholders, through the host's papi line
    @Test
    void placeholderExpansion() {
        // Expected result: team Wolves with 1 of 3 members, the stopped alarm state, 1 online,
        // combat NO and 60m 00s left in the dimension. The unknown bogus placeholder is left as
        // written.
        run("join Alice", "as Alice alarm team create Wolves",
                "papi Alice %minecraftalarm_team_status% %minecraftalarm_alarm_state% %minecraftalarm_online%"
                        + " %minecraftalarm_combat% %minecraftalarm_dimension_time% %minecraftalarm_bogus%");
        // The host's whole output, joined by newlines, is the failure message, so a mismatch shows
        // everything that was printed.
        assertTrue(output.contains("Wolves (1/3) &cGESTOPPT 1 NO 60m 00s %minecraftalarm_bogus%"), String.join("\n", output));
    }

    // 39: configured tab footer lines need premium; index is one-based, others are empty
    @Test
    void tabFooterLinesNeedPremium() throws Exception {
        run("join Alice");
        config("scoreboard.tab-plugin.footer-lines", List.of("Online: %online%/%max%"));
        // Without premium the configured footer line expands to nothing; the brackets make that
        // empty result visible.
        assertEquals("[]", papi("[%minecraftalarm_tab_footer_line_1%]"));
        premium();
        // Once premium is on, %online% becomes 1 (only Alice is online) and %max% becomes the
        // server's player limit.
        assertEquals("Online: 1/" + Bukkit.getMaxPlayers(), papi("%minecraftalarm_tab_footer_line_1%"));
        // Only one line is configured and the index starts at 1, so index 0, index 2 and the
        // non-numeric x each expand to an empty string.
        assertEquals("[][][]", papi("[%minecraftalarm_tab_footer_line_0%][%minecraftalarm_tab_footer_line_2%]"
                + "[%minecraftalarm_tab_footer_line_x%]"));
    }

    // 40: with TAB present its config is backed up and replaced by the template once, then TAB reloads
    @Test
    void tabConfigReplacedOnce() throws Exception {
        // The configured content is read before any ticks pass, so the single backup can later be
        // compared with it exactly.
        File tab = new File(serverDir.toFile(), "plugins/TAB");
        String before = Files.readString(tab.toPath().resolve("config.yml"));
        // The files are checked only after 110 ticks, which gives the replace time to run.
        run("tick 110");
        assertTrue(Files.readString(tab.toPath().resolve("config.yml")).contains("%minecraftalarm_alarm_state%"));
        assertTrue(Files.readString(tab.toPath().resolve("groups.yml")).contains("minecraftalarm"));
        // Only files whose names start with the backup prefix are counted; there must be exactly
        // one.
        File[] backups = tab.listFiles((dir, name) -> name.startsWith("config.alarm-backup-"));
        assertEquals(1, backups.length);
        assertEquals(before, Files.readString(backups[0].toPath()));
        assertTrue(logged("TAB wurde nach dem Auto-Replace automatisch neu geladen."));
        // the marker file keeps a restart from replacing an edited TAB config again
        Files.writeString(tab.toPath().resolve("config.yml"), "edited: true\n");
        // Disabling and then enabling the plugin stands in for a restart. The wait ends when the
        // enabled status line has appeared twice: once from the first start and once now.
        host.getServer().getPluginManager().disablePlugin(plugin);
        host.getServer().getPluginManager().enablePlugin(plugin);
        tickUntil(() -> output.stream().filter(line -> line.contains("Status:  Enabled")).count() == 2);
        // After the same 110 ticks, the edited file must be left exactly as written.
        run("tick 110");
        assertEquals("edited: true\n", Files.readString(tab.toPath().resolve("config.yml")));
    }

    // 38/40: with TAB present, tab header/footer and list names are left to TAB
    @Test
    void tabPluginOwnsHeaderAndListNames() {
        // A second of ticks would be enough for the plugin to draw its own tab header. Here no
        // [tab] line reaches Alice, and her list name stays her plain account name.
        run("join Alice", "as Alice alarm team create Wolves", "tick 20");
        assertFalse(received("Alice").contains("[tab]"));
        assertEquals("Alice", player("Alice").getPlayerListName());
    }
}
