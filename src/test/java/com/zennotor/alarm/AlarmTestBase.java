package com.zennotor.alarm;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.zennotor.alarm.premium.PremiumManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * Starts the plug-in for each test the way the console host does: the stand-in server loads it
 * from plugin.yml, enables it and ticks until finishEnable (after the update check) has run.
 */
public abstract class AlarmTestBase {

    @TempDir
    protected Path serverDir;
    protected Host host;
    protected MinecraftAlarm plugin;
    /** What the host prints: the log and "[player] text" lines. */
    protected final List<String> output = new CopyOnWriteArrayList<>();

    /** Stand-in plug-ins to enable first (PlaceholderAPI, TAB, FancyNpcs). */
    protected List<String> with() {
        return List.of();
    }

    @BeforeEach
    void startServer() throws Exception {
        host = new Host(serverDir.toFile(), output::add);
        host.start(getClass().getClassLoader(), with());
        plugin = (MinecraftAlarm) host.getPlugin();
        tickUntil(() -> plugin.getAlarmManager() != null || !plugin.isEnabled());
    }

    @AfterEach
    void stopServer() {
        host.stop();
    }

    protected void tickUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; output:\n" + String.join("\n", output));
            }
            host.tick(1);
            Thread.sleep(2);
        }
    }

    protected void run(String... lines) {
        for (String line : lines) {
            assertTrue(host.run(line), line);
        }
    }

    protected Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    /** Everything the player has received, colour codes kept, one string. */
    protected String received(String name) {
        return String.join("\n", player(name).getReceived());
    }

    /** The same without colour codes. */
    protected String seen(String name) {
        return ChatColor.stripColor(received(name));
    }

    /** Whether the host printed a line (log or player output, colour codes removed) containing the text. */
    protected boolean printed(String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    protected boolean logged(String text) {
        return host.getServer().getLog().stream().anyMatch(line -> line.contains(text));
    }

    /** Fires the event on the server; true when a listener cancelled it. */
    protected <T extends Event & Cancellable> boolean cancelled(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    /** Sets a config value in config.yml, as an operator editing the file would. */
    protected void config(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    /** Test code alone: puts the licence state to valid (checked in), behind the licence check. */
    protected void premium() throws ReflectiveOperationException {
        PremiumManager premium = plugin.getPremiumManager();
        for (String name : new String[] {"licenseValid", "checkedIn"}) {
            Field field = PremiumManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(premium, true);
        }
    }
}
