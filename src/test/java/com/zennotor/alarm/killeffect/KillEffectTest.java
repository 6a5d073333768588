package com.zennotor.alarm.killeffect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zennotor.alarm.AlarmTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class KillEffectTest extends AlarmTestBase {

    private long warnings() {
        return host.getServer().getLog().stream().filter(line -> line.contains("[KillEffects] Unbekannter Partikel: no_such")).count();
    }

    // Job 22 (premium): a player killed by a player gets an effect of killeffects.yml; the
    // effect's particle name is read and played (an unknown one is reported), other deaths get none
    @Test
    void killEffect() throws Exception {
        Files.writeString(plugin.getDataFolder().toPath().resolve("killeffects.yml"),
                "effects:\n  odd:\n    particle: no_such\n");
        run("join Alice op", "join Bob");
        run("kill Bob Alice");
        assertEquals(0, warnings());
        premium();
        config("kill-effects.enabled", true);
        plugin.reloadPlugin();
        run("kill Bob Alice");
        assertEquals(1, warnings());
        run("kill Bob");
        assertEquals(1, warnings());
    }
}
