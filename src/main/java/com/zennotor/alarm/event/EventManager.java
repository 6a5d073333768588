/*
 * Runs timed, server-wide events defined in events.yml, allowing only one at a time. reload()
 * rebuilds everything: it ends the running event, cancels the repeating auto-start tasks, reparses
 * the definitions and schedules new auto-start tasks. startEvent() records the current id, starts
 * a GLOW timer or applies EFFECT potions, and schedules an end task that calls stopCurrentEvent().
 * The current-event fields are shared by the auto-start tasks, the end task and the public
 * queries. All of them run on the server's main-thread scheduler.
 */
package com.zennotor.alarm.event;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class EventManager {

    private final MinecraftAlarm plugin;
    /**
     * Keyed by the lowercased YAML key, in file order. For example, "Night_Glow" is stored under
     * "night_glow", while its id keeps the original case.
     */
    private final Map<String, EventDefinition> definitions = new LinkedHashMap<>();
    /**
     * Repeating auto-start tasks, keyed by definition id, so that reload() can cancel them.
     */
    private final Map<String, BukkitTask> autoTasks = new HashMap<>();
    /**
     * Holds the definition id in its original case, or null when no event runs. It is lowercased
     * again before every map lookup.
     */
    private String currentEventId;
    private BukkitTask currentEventTask;
    private BukkitTask currentEventEndTask;

    public EventManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The running event must be stopped before definitions.clear(). stopCurrentEvent() looks
        // up the definition to remove GLOWING, and with the map emptied first, players would keep
        // glowing.
        stopCurrentEvent();
        stopAutoTasks();
        definitions.clear();
        loadDefinitions();
        scheduleAutoTasks();
    }

    private void loadDefinitions() {
        File file = new File(plugin.getDataFolder(), "events.yml");
        if (!file.exists()) {
            // Copies the bundled default file when none exists yet, so a first start still has
            // definitions to load.
            plugin.saveResource("events.yml", false);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection eventsSection = config.getConfigurationSection("events");
        if (eventsSection == null) {
            return;
        }

        for (String key : eventsSection.getKeys(false)) {
            ConfigurationSection sec = eventsSection.getConfigurationSection(key);
            if (sec == null) {
                continue;
            }
            try {
                // An unknown type name makes valueOf throw IllegalArgumentException. The catch
                // below logs it and skips only this event, not the rest of the file.
                EventType type = EventType.valueOf(sec.getString("type", "GLOW").toUpperCase(Locale.ROOT));
                String displayName = sec.getString("display-name", key);
                int totalDuration = sec.getInt("total-duration-seconds", 120);
                int glowOn = sec.getInt("glow-on-ticks", 20);
                int glowOff = sec.getInt("glow-off-ticks", 100);
                boolean auto = sec.getBoolean("auto", false);
                int autoInterval = sec.getInt("auto-interval-minutes", 60);

                List<EffectEntry> effectEntries = new ArrayList<>();
                // Effect lists are read only for EFFECT events. GLOW events always get an empty
                // list.
                if (type == EventType.EFFECT) {
                    List<?> rawEffects = sec.getList("effects", new ArrayList<>());
                    for (Object raw : rawEffects) {
                        // Only map-shaped list items count. A plain string item in "effects" is
                        // skipped silently.
                        if (!(raw instanceof Map<?, ?> m)) {
                            continue;
                        }
                        // An entry without a "type" key falls back to SPEED. An unrecognised name
                        // is logged and only that entry is dropped.
                        Object rawType = m.containsKey("type") ? m.get("type") : "SPEED";
                        String effectName = String.valueOf(rawType);
                        PotionEffectType pet = PotionEffectType.getByName(effectName);
                        if (pet == null) {
                            plugin.getLogger().warning("Unknown effect type in events.yml: " + effectName);
                            continue;
                        }
                        Object rawAmplifier = m.containsKey("amplifier") ? m.get("amplifier") : 0;
                        Object rawParticles = m.containsKey("particles") ? m.get("particles") : false;
                        // The value goes through its string form. "2" or 2 gives 2, but a YAML
                        // double such as 1.0 becomes "1.0", fails to parse and falls back to 0.
                        int amp = parseInt(rawAmplifier, 0);
                        boolean particles = parseBoolean(rawParticles);
                        effectEntries.add(new EffectEntry(pet, amp, particles));
                    }
                }

                definitions.put(
                        key.toLowerCase(Locale.ROOT),
                        new EventDefinition(key, displayName, type, totalDuration, glowOn, glowOff, effectEntries, auto, autoInterval)
                );
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to load event definition: " + key, e);
            }
        }
    }

    private void scheduleAutoTasks() {
        for (EventDefinition def : definitions.values()) {
            if (!def.auto || def.autoIntervalMinutes <= 0) {
                continue;
            }
            // Minutes times 60 seconds times 20 ticks per second. The default 60 minutes gives
            // 72000 ticks, used both as the first delay and as the period.
            long intervalTicks = def.autoIntervalMinutes * 60L * 20L;
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                // An auto-start is skipped, not queued, while any event is running. The next
                // attempt comes one full interval later.
                if (currentEventId == null) {
                    // Passing null feedback means only the broadcast announces an auto-started
                    // event.
                    startEvent(def.id, null);
                }
            }, intervalTicks, intervalTicks);
            autoTasks.put(def.id, task);
        }
    }

    private void stopAutoTasks() {
        autoTasks.values().forEach(BukkitTask::cancel);
        autoTasks.clear();
    }

    /**
     * Returns false, with no side effects, for an unknown id or while another event runs. The id
     * lookup is case-insensitive.
     */
    public boolean startEvent(String eventId, CommandSender feedback) {
        EventDefinition def = definitions.get(eventId.toLowerCase(Locale.ROOT));
        if (def == null) {
            if (feedback != null) {
                MessageUtil.send(feedback, plugin, "&cUnbekanntes Event: &f" + eventId);
            }
            return false;
        }
        if (currentEventId != null) {
            if (feedback != null) {
                MessageUtil.send(feedback, plugin, "&cEin Event laeuft bereits: &f" + currentEventId);
            }
            return false;
        }

        // The id is set before the type-specific start, so isEventActive() is already true when
        // the effects are applied.
        currentEventId = def.id;
        NotificationUtil.broadcast(plugin, "announcements", "&6Event gestartet: &e" + def.displayName);

        switch (def.type) {
            case GLOW -> runGlowEvent(def);
            case EFFECT -> runEffectEvent(def);
        }

        // Seconds times 20 ticks. The default 120 seconds ends the event after 2400 ticks, for
        // both event types.
        currentEventEndTask = Bukkit.getScheduler().runTaskLater(plugin, () -> stopCurrentEvent(), def.totalDurationSeconds * 20L);
        if (feedback != null) {
            MessageUtil.send(feedback, plugin, "&aEvent &f" + def.displayName + " &agestartet.");
        }
        return true;
    }

    private void runGlowEvent(EventDefinition def) {
        // With the defaults of 20 on and 100 off, the period is 120 ticks. Each cycle gives every
        // online player 20 ticks of GLOWING, so players glow for 1 second in every 6.
        long period = def.glowOnTicks + def.glowOffTicks;
        currentEventTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, def.glowOnTicks, 0, false, false, false));
            }
        }, 0L, period);
    }

    private void runEffectEvent(EventDefinition def) {
        // Effects are applied once, to the players online right now, for the whole event length.
        // Players who join later do not get them.
        int durationTicks = def.totalDurationSeconds * 20;
        for (Player p : Bukkit.getOnlinePlayers()) {
            for (EffectEntry entry : def.effects) {
                // Uses the Bukkit order ambient, particles, icon. The particles flag controls both
                // whether particles show and whether the effect icon shows.
                p.addPotionEffect(new PotionEffect(entry.effectType, durationTicks, entry.amplifier, false, entry.particles, entry.particles));
            }
        }
    }

    public void stopCurrentEvent() {
        if (currentEventId == null) {
            return;
        }
        String stoppedId = currentEventId;
        // The id is cleared first, so auto-start tasks and isEventActive() already see no event
        // while the cleanup runs.
        currentEventId = null;

        if (currentEventTask != null) {
            currentEventTask.cancel();
            currentEventTask = null;
        }
        if (currentEventEndTask != null) {
            currentEventEndTask.cancel();
            currentEventEndTask = null;
        }

        EventDefinition def = definitions.get(stoppedId.toLowerCase(Locale.ROOT));
        // Only GLOW events remove an effect on stop. EFFECT potions run until their own duration
        // ends.
        if (def != null && def.type == EventType.GLOW) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.removePotionEffect(PotionEffectType.GLOWING);
            }
        }

        // The broadcast names the id, not the display name.
        NotificationUtil.broadcast(plugin, "announcements", "&7Das Event &f" + stoppedId + " &7ist beendet.");
    }

    public boolean isEventActive() {
        return currentEventId != null;
    }

    /**
     * Returns an empty string when idle. It falls back to the raw id if the definition has
     * vanished from the map.
     */
    public String getCurrentEventDisplayName() {
        if (currentEventId == null) {
            return "";
        }
        EventDefinition def = definitions.get(currentEventId.toLowerCase(Locale.ROOT));
        return def != null ? def.displayName : currentEventId;
    }

    public Set<String> getEventIds() {
        // A read-only view of the lowercased keys, in YAML order. It reflects later reloads.
        return Collections.unmodifiableSet(definitions.keySet());
    }

    private int parseInt(Object value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Boolean.parseBoolean on the string form: "true", in any case, gives true, and everything
     * else gives false.
     */
    private boolean parseBoolean(Object value) {
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    public enum EventType {
        GLOW,
        EFFECT
    }

    public static class EventDefinition {
        public final String id;
        public final String displayName;
        public final EventType type;
        public final int totalDurationSeconds;
        public final int glowOnTicks;
        public final int glowOffTicks;
        public final List<EffectEntry> effects;
        public final boolean auto;
        public final int autoIntervalMinutes;

        public EventDefinition(String id, String displayName, EventType type, int totalDurationSeconds,
                               int glowOnTicks, int glowOffTicks, List<EffectEntry> effects,
                               boolean auto, int autoIntervalMinutes) {
            this.id = id;
            this.displayName = displayName;
            this.type = type;
            this.totalDurationSeconds = totalDurationSeconds;
            this.glowOnTicks = glowOnTicks;
            this.glowOffTicks = glowOffTicks;
            this.effects = effects;
            this.auto = auto;
            this.autoIntervalMinutes = autoIntervalMinutes;
        }
    }

    public static class EffectEntry {
        public final PotionEffectType effectType;
        public final int amplifier;
        public final boolean particles;

        public EffectEntry(PotionEffectType effectType, int amplifier, boolean particles) {
            this.effectType = effectType;
            this.amplifier = amplifier;
            this.particles = particles;
        }
    }
}
