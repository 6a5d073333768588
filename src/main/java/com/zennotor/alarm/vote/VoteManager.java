package com.zennotor.alarm.vote;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class VoteManager {

    private enum VoteType {
        START_EVENT,
        SKIP_NIGHT,
        BORDER_AGGRESSIVE,
        AIRDROP_SPAWN,
        SAFEPHASE_SKIP,
        BORDER_PAUSE,
        BORDER_RESUME
    }

    private final MinecraftAlarm plugin;

    private boolean enabled;
    private int durationSeconds;
    private double requiredMajorityFraction;
    private boolean allowEventVotes;
    private boolean allowSkipNightVotes;
    private boolean allowBorderAggressiveVotes;
    private boolean allowAirdropVotes;
    private boolean allowSafePhaseSkipVotes;
    private boolean allowBorderPauseVotes;
    private boolean allowBorderResumeVotes;
    private double borderAggressiveFactor;
    private int defaultCooldownSeconds;

    private final Map<VoteType, Integer> cooldownByTypeSeconds = new HashMap<>();
    private final Map<VoteType, Long> lastStartedAtByTypeMillis = new HashMap<>();

    private ActiveVote activeVote;

    public VoteManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("votes.enabled", true);
        this.durationSeconds = Math.max(10, plugin.getConfig().getInt("votes.duration-seconds", 45));
        this.requiredMajorityFraction = plugin.getConfig().getDouble("votes.required-majority-percent", 50.0) / 100.0;
        this.allowEventVotes = plugin.getConfig().getBoolean("votes.options.next-event", true);
        this.allowSkipNightVotes = plugin.getConfig().getBoolean("votes.options.skip-night", true);
        this.allowBorderAggressiveVotes = plugin.getConfig().getBoolean("votes.options.border-aggressive", true);
        this.allowAirdropVotes = plugin.getConfig().getBoolean("votes.options.airdrop-spawn", true);
        this.allowSafePhaseSkipVotes = plugin.getConfig().getBoolean("votes.options.safephase-skip", true);
        this.allowBorderPauseVotes = plugin.getConfig().getBoolean("votes.options.border-pause", true);
        this.allowBorderResumeVotes = plugin.getConfig().getBoolean("votes.options.border-resume", true);
        this.borderAggressiveFactor = plugin.getConfig().getDouble("votes.options.border-aggressive-factor", 0.6);
        this.defaultCooldownSeconds = Math.max(0, plugin.getConfig().getInt("votes.cooldown-seconds-default", 60));

        this.cooldownByTypeSeconds.clear();
        this.cooldownByTypeSeconds.put(VoteType.START_EVENT, readCooldown("votes.cooldown-seconds.next-event", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.SKIP_NIGHT, readCooldown("votes.cooldown-seconds.skip-night", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.BORDER_AGGRESSIVE, readCooldown("votes.cooldown-seconds.border-aggressive", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.AIRDROP_SPAWN, readCooldown("votes.cooldown-seconds.airdrop-spawn", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.SAFEPHASE_SKIP, readCooldown("votes.cooldown-seconds.safephase-skip", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.BORDER_PAUSE, readCooldown("votes.cooldown-seconds.border-pause", defaultCooldownSeconds));
        this.cooldownByTypeSeconds.put(VoteType.BORDER_RESUME, readCooldown("votes.cooldown-seconds.border-resume", defaultCooldownSeconds));

        if (requiredMajorityFraction <= 0.0 || requiredMajorityFraction >= 1.0) {
            requiredMajorityFraction = 0.5;
        }

        if (borderAggressiveFactor <= 0.0 || borderAggressiveFactor >= 1.0) {
            borderAggressiveFactor = 0.6;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void shutdown() {
        if (activeVote != null) {
            activeVote.cancel();
            activeVote = null;
        }
    }

    public String startEventVote(CommandSender starter, String eventIdOrRandom) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowEventVotes) {
            return "&cEvent-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        String selectedEventId = null;
        if (eventIdOrRandom == null || eventIdOrRandom.isBlank() || eventIdOrRandom.equalsIgnoreCase("random")) {
            selectedEventId = pickRandomEventId();
            if (selectedEventId == null) {
                return "&cKeine Events verfügbar.";
            }
        } else {
            String normalized = eventIdOrRandom.toLowerCase(Locale.ROOT);
            if (!plugin.getEventManager().getEventIds().contains(normalized)) {
                return "&cUnbekanntes Event: &f" + eventIdOrRandom;
            }
            selectedEventId = normalized;
        }

        return startVote(starter, VoteType.START_EVENT, selectedEventId,
                "&6Vote gestartet: &eNächstes Event = &f" + selectedEventId + "&e?");
    }

    public String startSkipNightVote(CommandSender starter) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowSkipNightVotes) {
            return "&cSkip-Night-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }
        return startVote(starter, VoteType.SKIP_NIGHT, null,
                "&6Vote gestartet: &eNacht überspringen?");
    }

    public String startBorderAggressiveVote(CommandSender starter, Double customFactor) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowBorderAggressiveVotes) {
            return "&cBorder-Aggressive-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        double factor = (customFactor == null) ? borderAggressiveFactor : customFactor;
        if (factor <= 0.0 || factor >= 1.0) {
            return "&cFactor muss zwischen 0 und 1 liegen, z.B. &f0.6";
        }

        String payload = String.format(Locale.US, "%.2f", factor);
        int speedupPercent = (int) Math.round((1.0 - factor) * 100.0);
        return startVote(starter, VoteType.BORDER_AGGRESSIVE, payload,
                "&6Vote gestartet: &eBorder aggressiver machen? &7(" + speedupPercent + "% schneller)");
    }

    public String startAirdropVote(CommandSender starter) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowAirdropVotes) {
            return "&cAirdrop-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        return startVote(starter, VoteType.AIRDROP_SPAWN, null,
                "&6Vote gestartet: &eSofort einen Airdrop spawnen?");
    }

    public String startSafePhaseSkipVote(CommandSender starter) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowSafePhaseSkipVotes) {
            return "&cSafephase-Skip-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        return startVote(starter, VoteType.SAFEPHASE_SKIP, null,
                "&6Vote gestartet: &eSafephase überspringen?");
    }

    public String startBorderPauseVote(CommandSender starter) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowBorderPauseVotes) {
            return "&cBorder-Pause-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        return startVote(starter, VoteType.BORDER_PAUSE, null,
                "&6Vote gestartet: &eBorder pausieren?");
    }

    public String startBorderResumeVote(CommandSender starter) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (!allowBorderResumeVotes) {
            return "&cBorder-Resume-Votes sind deaktiviert.";
        }
        if (activeVote != null) {
            return "&cEs läuft bereits ein Vote.";
        }

        return startVote(starter, VoteType.BORDER_RESUME, null,
                "&6Vote gestartet: &eBorder fortsetzen?");
    }

    public String vote(Player player, boolean yes) {
        if (!enabled) {
            return "&cVotes sind deaktiviert.";
        }
        if (activeVote == null) {
            return "&cAktuell läuft kein Vote.";
        }
        if (!activeVote.eligibleVoters.contains(player.getUniqueId())) {
            return "&cDu bist für diesen Vote nicht stimmberechtigt.";
        }

        activeVote.votes.put(player.getUniqueId(), yes);
        int yesCount = countVotes(true);
        int noCount = countVotes(false);

        MessageUtil.send(player, plugin, "&aDeine Stimme wurde gezählt: " + (yes ? "&aJA" : "&cNEIN"));

        checkEarlyFinish(yesCount, noCount);

        return "&7Vote-Stand: &a" + yesCount + " Ja &8| &c" + noCount + " Nein";
    }

    public String cancelVote(CommandSender sender) {
        if (activeVote == null) {
            return "&cKein aktiver Vote.";
        }

        String title = activeVote.title;
        activeVote.cancel();
        activeVote = null;

        NotificationUtil.broadcast(plugin, "announcements", "&cVote abgebrochen: &f" + title);
        return "&aVote wurde abgebrochen.";
    }

    public String getStatus() {
        List<String> lines = getStatusLines();
        return lines.isEmpty() ? "&7Kein aktiver Vote." : lines.getFirst();
    }

    public List<String> getStatusLines() {
        List<String> lines = new ArrayList<>();

        if (activeVote == null) {
            lines.add("&7Kein aktiver Vote.");
        } else {
            int yesCount = countVotes(true);
            int noCount = countVotes(false);
            int required = getRequiredYesVotes(activeVote.eligibleVoters.size());
            long secondsLeft = Math.max(0, (activeVote.endsAtMillis - System.currentTimeMillis()) / 1000);
            lines.add("&7Aktiver Vote: &f" + activeVote.title + " &8| &aJa: " + yesCount + " &8| &cNein: "
                    + noCount + " &8| &7Benötigt: &f" + required + " &8| &7Rest: &f" + secondsLeft + "s");
        }

        lines.add("&7Cooldowns:");
        for (VoteType type : VoteType.values()) {
            long remaining = getCooldownRemainingSeconds(type);
            int configured = cooldownByTypeSeconds.getOrDefault(type, defaultCooldownSeconds);
            if (configured <= 0) {
                lines.add("&8- &f" + toDisplayName(type) + ": &abereit &8(kein Cooldown)");
                continue;
            }
            if (remaining <= 0) {
                lines.add("&8- &f" + toDisplayName(type) + ": &abereit");
            } else {
                lines.add("&8- &f" + toDisplayName(type) + ": &e" + remaining + "s");
            }
        }

        return lines;
    }

    private String startVote(CommandSender starter, VoteType type, String payload, String title) {
        String cooldownResult = checkCooldown(type);
        if (cooldownResult != null) {
            return cooldownResult;
        }

        Set<UUID> eligible = Bukkit.getOnlinePlayers().stream()
                .filter(this::isEligibleVoter)
                .map(Player::getUniqueId)
                .collect(Collectors.toSet());

        if (eligible.isEmpty()) {
            return "&cKeine stimmberechtigten Spieler online (nur aktive Nicht-Spectator).";
        }

        ActiveVote vote = new ActiveVote(type, payload, title, eligible,
                System.currentTimeMillis() + (durationSeconds * 1000L));
        vote.timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, this::finishVoteByTimeout, durationSeconds * 20L);
        activeVote = vote;
        lastStartedAtByTypeMillis.put(type, System.currentTimeMillis());

        NotificationUtil.broadcast(plugin, "announcements", title);
        NotificationUtil.broadcast(plugin, "announcements", "&7Was passiert: &f"
                + getEffectDescription(type, payload));
        NotificationUtil.broadcast(plugin, "announcements", "&7Betroffen: &f"
            + getAffectedDescription(type));
        NotificationUtil.broadcast(plugin, "announcements", "&7Stimme mit &f/alarm vote yes &7oder &f/alarm vote no&7. Dauer: &f" + durationSeconds + "s");
        if (starter != null) {
            MessageUtil.send(starter, plugin, "&aVote gestartet.");
        }
        return "&aVote gestartet.";
    }

    private String getEffectDescription(VoteType type, String payload) {
        return switch (type) {
            case START_EVENT -> {
                String event = (payload == null || payload.isBlank()) ? "random" : payload;
                yield "Startet direkt das Event '" + event + "'.";
            }
            case SKIP_NIGHT -> "Setzt die Uhrzeit auf Tag (Nacht wird übersprungen).";
            case BORDER_AGGRESSIVE -> {
                double factor = borderAggressiveFactor;
                if (payload != null && !payload.isBlank()) {
                    try {
                        factor = Double.parseDouble(payload);
                    } catch (NumberFormatException ignored) {
                        // fallback nutzt Standardfaktor
                    }
                }
                int speedupPercent = (int) Math.round((1.0 - factor) * 100.0);
                yield "Beschleunigt den aktuellen Border-Shrink um ca. " + speedupPercent + "%.";
            }
            case AIRDROP_SPAWN -> "Spawned sofort einen zufälligen Airdrop.";
            case SAFEPHASE_SKIP -> "Beendet die aktuelle Safephase sofort.";
            case BORDER_PAUSE -> "Pausiert die aktuelle Border-Bewegung.";
            case BORDER_RESUME -> "Setzt eine pausierte Border-Bewegung fort.";
        };
    }

    private String getAffectedDescription(VoteType type) {
        return switch (type) {
            case START_EVENT, SKIP_NIGHT, BORDER_AGGRESSIVE ->
                "Alle aktiven Spieler der Runde.";
            case AIRDROP_SPAWN, SAFEPHASE_SKIP ->
                "Alle aktiven Spieler der Runde.";
            case BORDER_PAUSE, BORDER_RESUME ->
                "Alle aktiven Spieler indirekt über Border-Tempo/Position.";
        };
    }

    private void checkEarlyFinish(int yesCount, int noCount) {
        if (activeVote == null) {
            return;
        }

        int eligible = activeVote.eligibleVoters.size();
        int requiredYes = getRequiredYesVotes(eligible);
        int votesCast = yesCount + noCount;
        int remaining = Math.max(0, eligible - votesCast);

        if (yesCount >= requiredYes) {
            finishVote(true, "&aVote angenommen.");
            return;
        }

        if (yesCount + remaining < requiredYes) {
            finishVote(false, "&cVote abgelehnt.");
        }
    }

    private void finishVoteByTimeout() {
        if (activeVote == null) {
            return;
        }

        int yesCount = countVotes(true);
        int requiredYes = getRequiredYesVotes(activeVote.eligibleVoters.size());
        boolean passed = yesCount >= requiredYes;
        finishVote(passed, passed ? "&aVote angenommen (Timeout)." : "&cVote abgelehnt (Timeout).");
    }

    private void finishVote(boolean passed, String resultMessage) {
        if (activeVote == null) {
            return;
        }

        ActiveVote vote = activeVote;
        vote.cancel();
        activeVote = null;

        NotificationUtil.broadcast(plugin, "announcements", resultMessage + " &7(" + vote.title + "&7)");

        if (!passed) {
            return;
        }

        applyVote(vote);
    }

    private void applyVote(ActiveVote vote) {
        switch (vote.type) {
            case START_EVENT -> {
                if (plugin.getEventManager().isEventActive()) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Event läuft bereits.");
                    return;
                }
                String eventId = vote.payload;
                if (eventId == null || eventId.isBlank()) {
                    eventId = pickRandomEventId();
                }
                if (eventId == null) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Kein Event verfügbar.");
                    return;
                }
                plugin.getEventManager().startEvent(eventId, null);
            }
            case SKIP_NIGHT -> {
                World world = Bukkit.getWorld(plugin.getConfig().getString("alarm.world-name", "world"));
                if (world == null && !Bukkit.getWorlds().isEmpty()) {
                    world = Bukkit.getWorlds().getFirst();
                }
                if (world == null) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Keine Welt gefunden.");
                    return;
                }
                world.setTime(1000L);
                NotificationUtil.broadcast(plugin, "announcements", "&eDie Nacht wurde übersprungen.");
            }
            case BORDER_AGGRESSIVE -> {
                double factor = borderAggressiveFactor;
                if (vote.payload != null && !vote.payload.isBlank()) {
                    try {
                        factor = Double.parseDouble(vote.payload);
                    } catch (NumberFormatException ignored) {
                        // fallback nutzt Standardfaktor
                    }
                }

                boolean changed = plugin.getBorderManager().makeCurrentShrinkMoreAggressive(factor);
                if (!changed) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Border schrumpft gerade nicht.");
                    return;
                }
                int speedupPercent = (int) Math.round((1.0 - factor) * 100.0);
                NotificationUtil.broadcast(plugin, "announcements",
                        "&eBorder wurde aggressiver gestellt (&f" + speedupPercent + "% schneller&e).");
            }
            case AIRDROP_SPAWN -> {
                boolean spawned = plugin.getAirdropManager() != null && plugin.getAirdropManager().spawnRandomAirdrop();
                if (!spawned) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Airdrop konnte nicht gespawnt werden.");
                }
            }
            case SAFEPHASE_SKIP -> {
                boolean skipped = plugin.getAlarmManager().skipSafePhase();
                if (!skipped) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Keine aktive Safephase.");
                }
            }
            case BORDER_PAUSE -> {
                boolean paused = plugin.getAlarmManager().pauseBorderProgress();
                if (!paused) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Border konnte nicht pausiert werden.");
                    return;
                }
                NotificationUtil.broadcast(plugin, "announcements", "&eBorder wurde pausiert.");
            }
            case BORDER_RESUME -> {
                boolean resumed = plugin.getAlarmManager().resumeBorderProgress();
                if (!resumed) {
                    NotificationUtil.broadcast(plugin, "announcements",
                            "&cVote-Ergebnis konnte nicht ausgeführt werden: Border konnte nicht fortgesetzt werden.");
                    return;
                }
                NotificationUtil.broadcast(plugin, "announcements", "&aBorder läuft wieder weiter.");
            }
        }
    }

    private int countVotes(boolean value) {
        if (activeVote == null) {
            return 0;
        }
        int count = 0;
        for (boolean current : activeVote.votes.values()) {
            if (current == value) {
                count++;
            }
        }
        return count;
    }

    // More than the configured share of eligible voters must vote yes.
    private int getRequiredYesVotes(int eligibleCount) {
        return Math.max(1, (int) Math.floor(eligibleCount * requiredMajorityFraction) + 1);
    }

    private String pickRandomEventId() {
        List<String> ids = new ArrayList<>(plugin.getEventManager().getEventIds());
        if (ids.isEmpty()) {
            return null;
        }
        return ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
    }

    private int readCooldown(String path, int fallback) {
        return Math.max(0, plugin.getConfig().getInt(path, fallback));
    }

    private String checkCooldown(VoteType type) {
        long remainingSeconds = getCooldownRemainingSeconds(type);
        if (remainingSeconds <= 0) {
            return null;
        }
        return "&cDieser Vote-Typ ist im Cooldown. Bitte warte noch &f" + remainingSeconds + "s&c.";
    }

    private long getCooldownRemainingSeconds(VoteType type) {
        int cooldownSeconds = cooldownByTypeSeconds.getOrDefault(type, defaultCooldownSeconds);
        if (cooldownSeconds <= 0) {
            return 0L;
        }

        long lastStarted = lastStartedAtByTypeMillis.getOrDefault(type, 0L);
        if (lastStarted <= 0) {
            return 0L;
        }

        long elapsedMillis = System.currentTimeMillis() - lastStarted;
        long cooldownMillis = cooldownSeconds * 1000L;
        if (elapsedMillis >= cooldownMillis) {
            return 0L;
        }

        return Math.max(1L, (long) Math.ceil((cooldownMillis - elapsedMillis) / 1000.0));
    }

    private String toDisplayName(VoteType type) {
        return switch (type) {
            case START_EVENT -> "event";
            case SKIP_NIGHT -> "skipnight";
            case BORDER_AGGRESSIVE -> "borderaggressive";
            case AIRDROP_SPAWN -> "airdrop";
            case SAFEPHASE_SKIP -> "safephaseskip";
            case BORDER_PAUSE -> "borderpause";
            case BORDER_RESUME -> "borderresume";
        };
    }

    private boolean isEligibleVoter(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }

        if (player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }

        if (!plugin.getAlarmManager().isActive()) {
            return true;
        }

        if (!plugin.getTeamManager().isMember(player.getUniqueId())) {
            return false;
        }

        if (plugin.getDataManager().isEliminated(player.getUniqueId())) {
            return false;
        }

        return true;
    }

    private static final class ActiveVote {
        private final VoteType type;
        private final String payload;
        private final String title;
        private final Set<UUID> eligibleVoters;
        private final long endsAtMillis;
        private final Map<UUID, Boolean> votes = new ConcurrentHashMap<>();
        private BukkitTask timeoutTask;

        private ActiveVote(VoteType type, String payload, String title, Set<UUID> eligibleVoters, long endsAtMillis) {
            this.type = type;
            this.payload = payload;
            this.title = title;
            this.eligibleVoters = eligibleVoters;
            this.endsAtMillis = endsAtMillis;
        }

        private void cancel() {
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }
}
