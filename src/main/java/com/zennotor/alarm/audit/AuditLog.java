/*
 * Appends audit events as JSON arrays to one file per day in a fixed plugin folder, and reads them
 * back as colour-coded chat lines. Each of the four public log methods fills an AuditEvent with a
 * type tag and its own fixed values for the unused slots, then hands it to logEvent. logEvent does
 * the file work on a new thread: it reads the whole day file, appends one entry and rewrites the
 * file. That thread locks on AuditLog.class, the same monitor the two static synchronized readers
 * use, so a read by this class never overlaps a rewrite by this class.
 */
package com.zennotor.alarm.audit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;

public class AuditLog {

    /**
     * The same instance parses and writes, and pretty printing makes each day file a multi-line
     * JSON array.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used for the per-event timestamp. File names use a separate date-only pattern.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * A relative path, so it is resolved against the server process's working directory.
     */
    private static final String LOG_DIR = "plugins/MinecraftAlarm/audit_logs";

    // Initialisiere Audit-Log Verzeichnis
    static {
        try {
            // Runs once when the class is first used and succeeds if the directory already exists.
            // A failure is only logged here, and each later write then fails and logs its own
            // error.
            Files.createDirectories(Paths.get(LOG_DIR));
        } catch (IOException e) {
            Bukkit.getLogger().severe("Konnte Audit-Log Verzeichnis nicht erstellen: " + e.getMessage());
        }
    }

    // Log Verdächtige Items Event
    public static void logSuspiciousItemActivity(String actorName, String actorUUID,
                                                 String eventType, String targetName, String targetUUID,
                                                 String itemDetails, String location, String reason) {
        // The slots map as follows: eventType goes to event, itemDetails goes to details, and
        // location and reason are stored as given.
        AuditEvent event = new AuditEvent(
                LocalDateTime.now().format(TIME_FORMAT),
                "SUSPICIOUS_ITEM",
                actorName,
                actorUUID,
                eventType,
                targetName,
                targetUUID,
                itemDetails,
                location,
                reason
        );

        logEvent(event);
    }

    // Log Admin-Befehl Event
    public static void logAdminCommand(String adminName, String adminUUID,
                                       String command, String targetName, String targetUUID,
                                       String details, String result) {
        // The location slot is fixed to "COMMAND" and the command result goes into the reason
        // slot, so formatted lines show the result where other events show a reason.
        AuditEvent event = new AuditEvent(
                LocalDateTime.now().format(TIME_FORMAT),
                "ADMIN_COMMAND",
                adminName,
                adminUUID,
                command,
                targetName,
                targetUUID,
                details,
                "COMMAND",
                result
        );

        logEvent(event);
    }

    // Log Geblockte Befehle
    public static void logBlockedCommand(String playerName, String playerUUID,
                                        String blockedCommand, String reason) {
        // No real target exists here, so both target slots hold "SYSTEM" and details stays empty.
        AuditEvent event = new AuditEvent(
                LocalDateTime.now().format(TIME_FORMAT),
                "BLOCKED_COMMAND",
                playerName,
                playerUUID,
                blockedCommand,
                "SYSTEM",
                "SYSTEM",
                "",
                "COMMAND",
                reason
        );

        logEvent(event);
    }

    // Log Inventar-Manipulation Event
    public static void logInventoryManipulation(String playerName, String playerUUID,
                                               String itemType, int quantity, String action, String reason) {
        // The player is stored as both actor and target, and details reads like "Item: DIAMOND
        // x64" for itemType DIAMOND and quantity 64.
        AuditEvent event = new AuditEvent(
                LocalDateTime.now().format(TIME_FORMAT),
                "INVENTORY_MANIPULATION",
                playerName,
                playerUUID,
                action,
                playerName,
                playerUUID,
                "Item: " + itemType + " x" + quantity,
                "INVENTORY",
                reason
        );

        logEvent(event);
    }

    private static void logEvent(AuditEvent event) {
        // A new thread per event lets the caller return at once. Because threads take the lock in
        // no fixed order, events can reach the file in a different order from the one they were
        // logged in.
        new Thread(() -> {
            // Lesen und Schreiben der Tagesdatei darf sich zwischen Threads nicht überschneiden
            synchronized (AuditLog.class) {
                try {
                    // The day is taken when the thread runs, not from the event's own timestamp.
                    String filename = LOG_DIR + "/audit_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".json";

                    List<Map<String, Object>> logs = new ArrayList<>();

                    // Lade bestehende Logs
                    Path path = Paths.get(filename);

                    if (Files.exists(path)) {
                        String content = Files.readString(path);
                        if (!content.isEmpty()) {
                            try {
                                // Parsing with the raw List.class makes Gson return a list of
                                // maps. Every value this class writes is a string, so the readers'
                                // String lookups and casts match.
                                List<Map<String, Object>> existing = GSON.fromJson(content, List.class);
                                if (existing != null) {
                                    logs.addAll(existing);
                                }
                            } catch (Exception e) {
                                // Unparseable content is kept aside under a name that is not
                                // .json. The write below then starts the file with the new event.
                                Bukkit.getLogger().warning("Konnte alte Audit-Logs nicht laden: " + e.getMessage());
                                // The millisecond suffix keeps earlier broken copies from being
                                // overwritten, and because the name does not end in .json,
                                // getPlayerAuditLog skips it.
                                Files.move(path, Paths.get(filename + "." + System.currentTimeMillis() + ".broken"));
                            }
                        }
                    }

                    // Füge neues Event hinzu
                    logs.add(event.toMap());

                    // Replaces the file's whole content with the merged list.
                    Files.writeString(path, GSON.toJson(logs));
                } catch (IOException e) {
                    Bukkit.getLogger().severe("Fehler beim Speichern des Audit-Logs: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Scans every .json file in the directory and keeps entries whose actor or target equals
     * playerName exactly, with case mattering. File order comes from listFiles, which is
     * unspecified, so the result is not necessarily in date order. Any failure returns whatever
     * was collected so far.
     */
    public static synchronized List<String> getPlayerAuditLog(String playerName) {
        List<String> result = new ArrayList<>();

        try {
            File dir = new File(LOG_DIR);
            if (!dir.exists()) return result;

            // If listFiles returns null, for example on an I/O error, requireNonNull throws and
            // the outer catch returns an empty list.
            for (File file : Objects.requireNonNull(dir.listFiles())) {
                if (!file.getName().endsWith(".json")) continue;

                List<Map<String, Object>> logs;
                try {
                    logs = GSON.fromJson(Files.readString(file.toPath()), List.class);
                } catch (Exception e) {
                    // One unreadable file is skipped; the other files are still read.
                    Bukkit.getLogger().warning("Fehler beim Lesen des Audit-Logs " + file.getName() + ": " + e.getMessage());
                    continue;
                }

                if (logs != null) {
                    for (Map<String, Object> log : logs) {
                        // Calling equals on playerName means a null name throws as soon as an
                        // entry is checked, and the outer catch then returns the partial result.
                        if (playerName.equals(log.get("actor")) || playerName.equals(log.get("target"))) {
                            result.add(formatLogEntry(log));
                        }
                    }
                }
            }

            return result;
        } catch (Exception e) {
            Bukkit.getLogger().warning("Fehler beim Lesen des Audit-Logs: " + e.getMessage());
            return result;
        }
    }

    /**
     * Reads only today's file and counts three of the four types as suspicious. ADMIN_COMMAND
     * entries are left out.
     */
    public static synchronized List<String> getSuspiciousActivityToday() {
        List<String> result = new ArrayList<>();

        try {
            String filename = LOG_DIR + "/audit_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".json";
            Path path = Paths.get(filename);

            if (!Files.exists(path)) return result;

            String content = Files.readString(path);
            // A parse error falls through to the catch below and yields an empty list.
            List<Map<String, Object>> logs = GSON.fromJson(content, List.class);

            if (logs != null) {
                for (Map<String, Object> log : logs) {
                    // A type value that is not a string would throw here, and the catch returns
                    // the entries found so far.
                    String type = (String) log.get("type");
                    if ("SUSPICIOUS_ITEM".equals(type) || "INVENTORY_MANIPULATION".equals(type) || "BLOCKED_COMMAND".equals(type)) {
                        result.add(formatLogEntry(log));
                    }
                }
            }

            return result;
        } catch (Exception e) {
            Bukkit.getLogger().warning("Fehler beim Lesen verdächtiger Aktivitäten: " + e.getMessage());
            return result;
        }
    }

    /**
     * Shows timestamp, type, actor, event and reason, but not target or details. A missing key
     * prints as "null".
     */
    private static String formatLogEntry(Map<String, Object> log) {
        return String.format("&7[%s] &e%s &7-> &e%s &7(%s) &c%s",
                log.get("timestamp"),
                log.get("type"),
                log.get("actor"),
                log.get("event"),
                log.get("reason"));
    }

    /**
     * Plain holder whose field order matches the constructor. Only toMap decides the JSON key
     * names that the readers look up.
     */
    private static class AuditEvent {
        String timestamp, type, actor, actorUUID, event, target, targetUUID, details, location, reason;

        AuditEvent(String timestamp, String type, String actor, String actorUUID,
                  String event, String target, String targetUUID, String details, String location, String reason) {
            this.timestamp = timestamp;
            this.type = type;
            this.actor = actor;
            this.actorUUID = actorUUID;
            this.event = event;
            this.target = target;
            this.targetUUID = targetUUID;
            this.details = details;
            this.location = location;
            this.reason = reason;
        }

        /**
         * A LinkedHashMap keeps the keys in this order in the written JSON, and the UUID fields
         * are written as snake_case keys.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("timestamp", timestamp);
            map.put("type", type);
            map.put("actor", actor);
            map.put("actor_uuid", actorUUID);
            map.put("event", event);
            map.put("target", target);
            map.put("target_uuid", targetUUID);
            map.put("details", details);
            map.put("location", location);
            map.put("reason", reason);
            return map;
        }
    }
}
