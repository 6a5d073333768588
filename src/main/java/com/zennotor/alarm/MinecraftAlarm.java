/*
 * Main plugin class that starts, reloads and shuts down the alarm game plugin. onEnable writes
 * default resource files, creates the data and premium managers, then passes finishEnable to an
 * asynchronous update check as the step to run next. finishEnable checks premium status, builds
 * the feature managers, loads teams, nicks and applications, registers commands and then
 * listeners, restores border and timer tasks, and starts the web panel and the optional
 * placeholder hook. A repeating task also waits for the TAB plugin; once a marker file records
 * success, it backs up TAB's config and replaces it with bundled templates. reloadPlugin re-reads
 * the config and refreshes managers in place, replacing only the grave manager and its listener,
 * while onDisable stops tasks and saves data, skipping any manager that was never created.
 */
package com.zennotor.alarm;

import com.zennotor.alarm.airdrop.AirdropGuiManager;
import com.zennotor.alarm.airdrop.AirdropManager;
import com.zennotor.alarm.alarm.AlarmManager;
import com.zennotor.alarm.application.ApplicationManager;
import com.zennotor.alarm.border.BorderListener;
import com.zennotor.alarm.border.BorderManager;
import com.zennotor.alarm.carry.CarryListener;
import com.zennotor.alarm.carry.CarryManager;
import com.zennotor.alarm.combat.CombatListener;
import com.zennotor.alarm.combat.CombatManager;
import com.zennotor.alarm.command.AdminReportCommand;
import com.zennotor.alarm.command.AlarmCommand;
import com.zennotor.alarm.command.NickCommand;
import com.zennotor.alarm.data.DataManager;
import com.zennotor.alarm.death.DeathListener;
import com.zennotor.alarm.death.DeathManager;
import com.zennotor.alarm.event.EventManager;
import com.zennotor.alarm.grave.GraveListener;
import com.zennotor.alarm.grave.GraveManager;
import com.zennotor.alarm.join.JoinRestrictionManager;
import com.zennotor.alarm.killeffect.KillEffectListener;
import com.zennotor.alarm.killeffect.KillEffectManager;
import com.zennotor.alarm.listener.AdminAbuseProtectListener;
import com.zennotor.alarm.listener.BlockerListener;
import com.zennotor.alarm.listener.PluginHubShortcutListener;
import com.zennotor.alarm.listener.PreAlarmRestrictionListener;
import com.zennotor.alarm.listener.ServerStateListener;
import com.zennotor.alarm.listener.TeamChatPrefixListener;
import com.zennotor.alarm.logout.LogoutListener;
import com.zennotor.alarm.logout.LogoutManager;
import com.zennotor.alarm.nick.NickListener;
import com.zennotor.alarm.nick.NickManager;
import com.zennotor.alarm.placeholder.AlarmPlaceholderExpansion;
import com.zennotor.alarm.playtime.PlaytimeListener;
import com.zennotor.alarm.playtime.PlaytimeManager;
import com.zennotor.alarm.premium.PremiumManager;
import com.zennotor.alarm.restriction.RestrictionListener;
import com.zennotor.alarm.restriction.RestrictionManager;
import com.zennotor.alarm.scoreboard.ScoreboardManager;
import com.zennotor.alarm.spawn.SpawnListener;
import com.zennotor.alarm.spawn.SpawnManager;
import com.zennotor.alarm.spectator.SpectatorToolsManager;
import com.zennotor.alarm.start.StartCageListener;
import com.zennotor.alarm.start.StartCageManager;
import com.zennotor.alarm.team.TeamGlowManager;
import com.zennotor.alarm.team.TeamManager;
import com.zennotor.alarm.team.TeamModifyGui;
import com.zennotor.alarm.update.UpdateChecker;
import com.zennotor.alarm.util.AlarmPrefix;
import com.zennotor.alarm.vote.VoteManager;
import com.zennotor.alarm.webpanel.WebPanelManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every manager and listener below is built with this plugin instance, and the public getters
 * expose the fields, so this object is the shared hub through which subsystems are handed out.
 */
public class MinecraftAlarm extends JavaPlugin {

    /**
     * dataManager and premiumManager are set in onEnable; every other manager field stays null
     * until finishEnable assigns it, and is never assigned if the premium check in finishEnable
     * fails first.
     */
    private DataManager dataManager;
    private AlarmManager alarmManager;
    private PlaytimeManager playtimeManager;
    private BorderManager borderManager;
    private CombatManager combatManager;
    private CarryManager carryManager;
    private LogoutManager logoutManager;
    private TeamManager teamManager;
    private DeathManager deathManager;
    private GraveManager graveManager;
    private AirdropManager airdropManager;
    private AirdropGuiManager airdropGuiManager;
    private NickManager nickManager;
    private RestrictionManager restrictionManager;
    private ScoreboardManager scoreboardManager;
    private TeamGlowManager teamGlowManager;
    private TeamModifyGui teamModifyGui;
    private EventManager eventManager;
    private VoteManager voteManager;
    private SpectatorToolsManager spectatorToolsManager;
    private PremiumManager premiumManager;
    private SpawnManager spawnManager;
    private KillEffectManager killEffectManager;
    private WebPanelManager webPanelManager;
    private JoinRestrictionManager joinRestrictionManager;
    private ApplicationManager applicationManager;
    private StartCageManager startCageManager;
    /**
     * Kept in a field because this one instance is registered as an event listener and also handed
     * to the admin report command, so both work on the same object.
     */
    private AdminAbuseProtectListener adminAbuseProtectListener;
    /**
     * Kept so reloadPlugin can unregister exactly this listener before registering its
     * replacement.
     */
    private GraveListener graveListener;
    /**
     * Handle of the repeating TAB setup task; null when no attempt is pending, so
     * scheduleTabIntegrationBootstrap and onDisable cancel only a live task.
     */
    private BukkitTask tabIntegrationTask;

    @Override
    public void onEnable() {
        // saveDefaultConfig and saveResource with false write a file only when it is missing from
        // the data folder, so edited copies survive restarts.
        saveDefaultConfig();
        saveResource("loot.yml", false);
        saveResource("messages.yml", false);
        saveResource("events.yml", false);
        saveResource("killeffects.yml", false);

        // Daten-Manager zuerst
        dataManager = new DataManager(this);
        dataManager.initialize();

        // Created before the update check so finishEnable can validate premium status as its very
        // first step.
        premiumManager = new PremiumManager(this);

        // Update-Prüfung asynchron, danach wird die Initialisierung fortgesetzt.
        new UpdateChecker(this).checkAsync(this::finishEnable);
    }

    /**
     * Continuation of onEnable, run when the update check completes. If the premium check throws
     * IllegalStateException, the plugin disables itself and returns, so no manager, task, command
     * or listener is set up and onDisable finds only the data and premium managers.
     */
    private void finishEnable() {
        try {
            premiumManager.validateAndEnforceOnEnable();
        } catch (IllegalStateException ex) {
            // Premium-Sperre -> Plugin muss deaktiviert werden
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Scheduled only once premium has passed; it returns at once if a marker file from an
        // earlier successful TAB setup exists.
        scheduleTabIntegrationBootstrap();

        // isActive() on this manager later decides whether the border starts shrinking, both here
        // and in reloadPlugin.
        alarmManager = new AlarmManager(this);

        // Manager initialisieren (KEIN registerEvents hier!)
        
        spawnManager = new SpawnManager(this);
        startCageManager = new StartCageManager(this);
        playtimeManager = new PlaytimeManager(this);
        borderManager = new BorderManager(this);
        combatManager = new CombatManager(this);
        carryManager = new CarryManager(this);
        teamManager = new TeamManager(this);
        teamModifyGui = new TeamModifyGui(this);
        deathManager = new DeathManager(this);
        logoutManager = new LogoutManager(this);
        airdropManager = new AirdropManager(this);
        airdropGuiManager = new AirdropGuiManager(this);
        nickManager = new NickManager(this);
        restrictionManager = new RestrictionManager(this);
        scoreboardManager = new ScoreboardManager(this);
        teamGlowManager = new TeamGlowManager(this);
        eventManager = new EventManager(this);
        voteManager = new VoteManager(this);
        spectatorToolsManager = new SpectatorToolsManager(this);
        graveManager = new GraveManager(this);
        killEffectManager = new KillEffectManager(this);

        // Daten laden (Teams zuerst, dann Nicks)
        teamManager.load();
        nickManager.load();

        // Erzwingt Free-Teilnehmerlimit direkt nach Teamladen und stoppt bei Verstoss.
        premiumManager.enforceFreeParticipantLimitOrDisable();

        // Built after team loading and the participant limit check; reloadPlugin null-checks
        // joinRestrictionManager before using it.
        joinRestrictionManager = new JoinRestrictionManager(this);
        applicationManager = new ApplicationManager(this);
        applicationManager.load();

        // Listener-Instanz speichern (wird auch vom AdminReport-Command genutzt)
        adminAbuseProtectListener = new AdminAbuseProtectListener(this);

        // Commands zuerst, dann Listeners (Listeners brauchen alle Manager)
        registerCommands();
        // Listeners are registered only after every manager above exists, because several managers
        // are themselves passed to registerEvents and would still be null before this point.
        registerListeners();

        // Border-Zustand anwenden
        borderManager.applyCurrentBorderState();

        // Shrink-Task nur starten wenn Wettkampf bereits aktiv ist (z.B. nach Server-Neustart)
        if (alarmManager.isActive()) {
            borderManager.startShrinking();
        }

        // Tasks starten
        playtimeManager.startTasks();
        combatManager.startTask();
        graveManager.startTasks();
        scoreboardManager.startTask();     // Scoreboard aktualisieren
        teamGlowManager.startTask();       // Glow-Effekte anwenden

        // Event-System laden
        eventManager.reload();
        // A fresh ServerStateListener is created just to call its sync method; it is a separate
        // object from the one registered in registerListeners.
        new ServerStateListener(this).syncSpectatorTabVisibility();
        // Web-Panel starten
        webPanelManager = new WebPanelManager(this);
        // startOrReload serves both the first start here and the restart in reloadPlugin.
        webPanelManager.startOrReload();

        // The expansion is registered only if PlaceholderAPI is already enabled at this moment;
        // installing it later has no effect until the next enable.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new AlarmPlaceholderExpansion(this).register();
        }

        // Status and banner logs come last, so they report the premium state after every check has
        // run.
        logTabAndPlaceholderStatus();
        logBannerEnabled();
    }

    /**
     * Logs nothing unless TAB is enabled. Otherwise it logs one or two lines about premium mode
     * and one or two about PlaceholderAPI, which TAB needs to resolve this plugin's placeholders.
     * A null premiumManager counts as free mode.
     */
    private void logTabAndPlaceholderStatus() {
        boolean tabInstalled = getServer().getPluginManager().isPluginEnabled("TAB");
        boolean placeholderInstalled = getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        boolean premiumActive = premiumManager != null && premiumManager.isPremiumActive();

        if (!tabInstalled) return;

        if (!premiumActive) {
            getLogger().info("TAB erkannt: Auto-Replace der TAB-Config ist aktiv ");
            getLogger().info("Hinweis: Eigene Alarm-Tablisten-Config (plugin-footer/editierbare Zeilen) ist Premium-only.");
        } else {
            getLogger().info("TAB erkannt: Premium aktiv, MinecraftAlarm kann TAB-Header/Footer über PlaceholderAPI liefern.");
        }

        if (!placeholderInstalled) {
            getLogger().warning("PlaceholderAPI fehlt: TAB kann MinecraftAlarm-Placeholders nicht auflösen.");
            getLogger().warning("Installiere PlaceholderAPI, um das Alarm-TAB-Layout mit TAB zu verwenden.");
        } else {
            getLogger().info("PlaceholderAPI erkannt: TAB + MinecraftAlarm Placeholder-Integration ist aktiv.");
        }
    }

    /**
     * Makes one TAB setup attempt and returns quietly unless the marker is absent, TAB is enabled
     * and TAB's config.yml exists. It copies config.yml, and groups.yml if present, to timestamped
     * backups, overwrites them from bundled templates, writes the marker and schedules a TAB
     * reload. A missing config template returns before the marker is written, so the bootstrap
     * task keeps retrying; a missing groups template only logs a warning and still counts as
     * success.
     */
    private void initializeTabIntegrationIfAvailable() {
        File marker = new File(getDataFolder(), "tab-integration-initialized.flag");
        if (marker.exists()) return;

        Plugin tabPlugin = getServer().getPluginManager().getPlugin("TAB");
        if (tabPlugin == null || !tabPlugin.isEnabled()) return;

        File tabConfig = new File(tabPlugin.getDataFolder(), "config.yml");
        if (!tabConfig.exists()) return;

        File tabGroups = new File(tabPlugin.getDataFolder(), "groups.yml");

        try {
            if (!tabPlugin.getDataFolder().exists() && !tabPlugin.getDataFolder().mkdirs()) {
                getLogger().warning("Konnte TAB-Ordner nicht erstellen: " + tabPlugin.getDataFolder().getAbsolutePath());
                return;
            }

            // The pattern gives eight date digits, a dash and six time digits, so backups made in
            // different seconds get distinct file names.
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            File backup = new File(tabPlugin.getDataFolder(), "config.alarm-backup-" + timestamp + ".yml");
            Files.copy(tabConfig.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            File groupsBackup = null;
            // groups.yml is optional: without it no backup is made and groupsBackup stays null,
            // which later suppresses the groups backup log line, though the template copy below
            // can still create the file.
            if (tabGroups.exists()) {
                groupsBackup = new File(tabPlugin.getDataFolder(), "groups.alarm-backup-" + timestamp + ".yml");
                Files.copy(tabGroups.toPath(), groupsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // try-with-resources closes the template stream even on the early return when the
            // resource is missing.
            try (InputStream template = getResource("tab-config-template.yml")) {
                if (template == null) {
                    getLogger().warning("tab-config-template.yml fehlt im Plugin-JAR. TAB-Config wurde nicht ersetzt.");
                    return;
                }
                Files.copy(template, tabConfig.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            try (InputStream groupsTemplate = getResource("tab-groups-template.yml")) {
                if (groupsTemplate == null) {
                    getLogger().warning("tab-groups-template.yml fehlt im Plugin-JAR. TAB-Groups wurden nicht ersetzt.");
                } else {
                    Files.copy(groupsTemplate, tabGroups.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // Written only after the config replacement succeeded; while this file exists, both
            // this method and scheduleTabIntegrationBootstrap return early, so TAB's config is not
            // replaced again.
            Files.writeString(marker.toPath(), "initialized=" + timestamp);
            getLogger().info("TAB-Config wurde gesichert und durch Alarm-Template ersetzt.");
            getLogger().info("Backup: " + backup.getAbsolutePath());
            if (groupsBackup != null) {
                getLogger().info("Groups-Backup: " + groupsBackup.getAbsolutePath());
            }

            // TAB nach dem Auto-Replace verzögert neu laden.
            getServer().getScheduler().runTaskLater(this, () -> {
                // Runs 40 ticks later, two seconds at the normal 20 ticks per second, as the
                // console; dispatchCommand returns false when no matching command is found, which
                // only produces a warning.
                boolean reloaded = Bukkit.dispatchCommand(getServer().getConsoleSender(), "tab reload");
                if (reloaded) {
                    getLogger().info("TAB wurde nach dem Auto-Replace automatisch neu geladen.");
                } else {
                    getLogger().warning("TAB konnte nach dem Auto-Replace nicht automatisch neu geladen werden.");
                }
            }, 40L);
        } catch (IOException ex) {
            // Any IO error from the backups, copies or marker write is logged and swallowed; with
            // no marker written, the bootstrap task tries again on its next run.
            getLogger().warning("TAB-Config Auto-Setup fehlgeschlagen: " + ex.getMessage());
        }
    }

    /**
     * Starts a timer that retries TAB setup, since TAB may enable after this plugin. The first run
     * comes after 60 ticks, then one every 100 ticks; runs 1 to 60 may attempt setup, and run 61,
     * at 60 + 60 × 100 = 6060 ticks (about five minutes at 20 ticks per second), cancels the task.
     */
    private void scheduleTabIntegrationBootstrap() {
        File marker = new File(getDataFolder(), "tab-integration-initialized.flag");
        if (marker.exists()) return;

        // Cancels any earlier timer so that a repeated call never leaves two bootstrap tasks
        // running.
        if (tabIntegrationTask != null) {
            tabIntegrationTask.cancel();
        }

        // A one-element array serves as a mutable counter, because the lambda may only capture
        // effectively final locals.
        int[] attempts = new int[] {0};
        tabIntegrationTask = getServer().getScheduler().runTaskTimer(this, () -> {
            attempts[0]++;

            Plugin tabPlugin = getServer().getPluginManager().getPlugin("TAB");
            // The counter rises on every run, including runs where TAB is still absent, so the
            // window is measured in runs, not in setup attempts.
            if (attempts[0] > 60) { // 5 Minuten Retry-Fenster
                tabIntegrationTask.cancel();
                tabIntegrationTask = null;
                return;
            }
            if (tabPlugin == null || !tabPlugin.isEnabled()) {
                return;
            }

            initializeTabIntegrationIfAvailable();

            // The marker file is the only success signal; a failed attempt leaves the timer
            // running until the next run or the cap.
            if (marker.exists()) {
                tabIntegrationTask.cancel();
                tabIntegrationTask = null;
            }
        }, 60L, 100L);
    }

    /**
     * Also runs when finishEnable never completed or when the plugin disabled itself during a
     * premium check, so each manager call is guarded by a null check.
     */
    @Override
    public void onDisable() {
        // The bootstrap task is cancelled first and cleared, so no further TAB setup attempt runs
        // during shutdown.
        if (tabIntegrationTask != null) {
            tabIntegrationTask.cancel();
            tabIntegrationTask = null;
        }

        // Aufräumen beim Beenden
        if (deathManager != null) {
            // Dead-player voice permissions are cleared for each player online at shutdown;
            // offline players are not visited here.
            for (Player online : getServer().getOnlinePlayers()) {
                deathManager.clearDeadVoicePermissions(online);
            }
        }
        if (teamManager != null)          teamManager.save();
        if (scoreboardManager != null)    scoreboardManager.stopTask();
        if (teamGlowManager != null)      teamGlowManager.stopTask();
        if (eventManager != null)         eventManager.stopCurrentEvent();
        if (borderManager != null)        borderManager.stopTasks();
        if (airdropManager != null)       airdropManager.shutdown();
        if (carryManager != null)         carryManager.shutdown();
        if (logoutManager != null)        logoutManager.shutdown();
        if (graveManager != null)         graveManager.stopTasks();
        if (webPanelManager != null)      webPanelManager.stop();
        if (voteManager != null)          voteManager.shutdown();
        if (spectatorToolsManager != null) spectatorToolsManager.shutdown();
        if (startCageManager != null)     startCageManager.shutdown();
        if (premiumManager != null)       premiumManager.shutdownSession();
        if (spawnManager != null)         spawnManager.save();
        // saveAll on the data manager is the final save, after the team and spawn saves above.
        if (dataManager != null)          dataManager.saveAll();

        logBannerDisabled();
    }

    /* ── Start-/Stop-Banner ─────────────────────────────── */

    private void logBannerEnabled() {
        // Premium reads inactive when premiumManager is null or reports no active premium.
        String version = getPluginMeta().getVersion();
        String prefix = AlarmPrefix.get(this);
        String premiumStatus = (premiumManager != null && premiumManager.isPremiumActive()) ? "Aktiv ✓" : "Inaktiv ✗";
        getLogger().info("======================================");
        getLogger().info("  Alarm Plugin v" + version);
        getLogger().info("  Developed by: Nordlicht");
        getLogger().info("  Status:  Enabled ✓");
        getLogger().info("  Premium: " + premiumStatus);
        getLogger().info("  Prefix:  " + prefix);
        getLogger().info("======================================");
    }

    /**
     * Called by onDisable, and by the scheduled disable after a failed premium check in
     * reloadPlugin.
     */
    private void logBannerDisabled() {
        String version = getPluginMeta().getVersion();
        getLogger().info("======================================");
        getLogger().info("  Alarm Plugin v" + version + "  Disabled ✗");
        getLogger().info("======================================");
    }

    /* ── Commands ───────────────────────────────────────── */

    /** Registriert alle Commands mit ihren jeweiligen Executoren und TabCompletern. */
    private void registerCommands() {
        // Alarm-Command
        AlarmCommand alarmCommand = new AlarmCommand(this);
        // getCommand returns null for a name not declared in the plugin description, so that
        // registration is skipped instead of failing.
        PluginCommand alarm = getCommand("alarm");
        if (alarm != null) {
            alarm.setExecutor(alarmCommand);
            alarm.setTabCompleter(alarmCommand);
        }

        // Nick-Command
        PluginCommand nick = getCommand("nick");
        if (nick != null) {
            NickCommand nickCommand = new NickCommand(this);
            nick.setExecutor(nickCommand);
            nick.setTabCompleter(nickCommand);
        }

        // Receives the same listener instance that registerListeners registers later, which is why
        // finishEnable builds adminAbuseProtectListener before calling registerCommands.
        AdminReportCommand adminReportCmd = new AdminReportCommand(this);
        adminReportCmd.setProtectListener(adminAbuseProtectListener);
        PluginCommand adminReport = getCommand("adminreport");
        if (adminReport != null) {
            adminReport.setExecutor(adminReportCmd);
            adminReport.setTabCompleter(adminReportCmd);
        }
    }

    /* ── Listeners ──────────────────────────────────────── */

    /** Registriert alle Event-Listeners bei Bukkit. */
    private void registerListeners() {
        // Kampfsystem
        getServer().getPluginManager().registerEvents(new CombatListener(this), this);

        // Carrying-System
        getServer().getPluginManager().registerEvents(new CarryListener(this), this);

        // Logout-System
        getServer().getPluginManager().registerEvents(new LogoutListener(this), this);

        // Tod-System
        getServer().getPluginManager().registerEvents(new DeathListener(this), this);

        // Restriction-Listener
        getServer().getPluginManager().registerEvents(new RestrictionListener(this), this);

        // Pre-Alarm-Restriction-Listener (Pre-Alarm-Sperren)
        getServer().getPluginManager().registerEvents(new PreAlarmRestrictionListener(this), this);

        // Blocker-Listener
        getServer().getPluginManager().registerEvents(new BlockerListener(this), this);

        // Admin-Abuse-Protect
        getServer().getPluginManager().registerEvents(adminAbuseProtectListener, this);

        // Spielzeit-Listener
        getServer().getPluginManager().registerEvents(new PlaytimeListener(this), this);

        // Rand-Listener
        getServer().getPluginManager().registerEvents(new BorderListener(this), this);

        // Nick-Listener
        getServer().getPluginManager().registerEvents(new NickListener(this), this);

        // Server-State-Listener
        getServer().getPluginManager().registerEvents(new ServerStateListener(this), this);
        getServer().getPluginManager().registerEvents(new PluginHubShortcutListener(this), this);

        // Team-Chat-Prefix-Listener
        getServer().getPluginManager().registerEvents(new TeamChatPrefixListener(this), this);

        // Spawn-Listener
        getServer().getPluginManager().registerEvents(new SpawnListener(this), this);

        // Start-Cage
        getServer().getPluginManager().registerEvents(new StartCageListener(this), this);

        // Kill-Effect-Listener
        getServer().getPluginManager().registerEvents(new KillEffectListener(this), this);

        // Grab-System
        graveListener = new GraveListener(this, graveManager);
        // Stored in a field so reloadPlugin can unregister this exact instance.
        getServer().getPluginManager().registerEvents(graveListener, this);

        // SpectatorToolsManager
        getServer().getPluginManager().registerEvents(spectatorToolsManager, this);

        // AirdropManager
        getServer().getPluginManager().registerEvents(airdropManager, this);

        // AirdropGuiManager
        getServer().getPluginManager().registerEvents(airdropGuiManager, this);

        // TeamModifyGui
        getServer().getPluginManager().registerEvents(teamModifyGui, this);
    }

    /* ── Reload ─────────────────────────────────────────── */

    /** Führt einen vollständigen Reload aller Manager und Konfigurationen durch. */
    public void reloadPlugin() {
        // The config is re-read before the premium check and before every manager reload below.
        reloadConfig();

        try {
            premiumManager.validateAndEnforceOnReload();
        } catch (IllegalStateException ex) {
            getLogger().severe("Reload abgebrochen: " + ex.getMessage());
            getLogger().severe("Plugin wird beim nächsten Tick deaktiviert.");
            // On a failed premium check, the disable is deferred to the next tick through the
            // scheduler, and no manager is reloaded in that case.
            getServer().getScheduler().runTask(this, () -> {
                logBannerDisabled();
                getServer().getPluginManager().disablePlugin(this);
            });
            return;
        }

        //Manager neu laden
        playtimeManager.reload();
        borderManager.reload();
        // The border state is applied right after the border reload, before the shrink decision
        // below.
        borderManager.applyCurrentBorderState();

        // Shrink-Task nach Reload nur starten wenn Wettkampf bereits aktiv ist
        if (alarmManager.isActive()) {
            borderManager.startShrinking();
        }

        combatManager.reload();
        carryManager.reload();
        logoutManager.reload();
        teamManager.reload();

        // Grave-System neu starten und Listener neu registrieren
        graveManager.stopTasks();
        // The grave manager is replaced with a new instance, not reloaded; its old tasks stop
        // first so two task sets never run together, and getGraveManager returns the new instance
        // afterwards, so a reference obtained earlier points to the stopped manager.
        graveManager = new GraveManager(this);
        graveManager.startTasks();
        // Alten GraveListener deregistrieren und neuen mit frischer Manager-Referenz registrieren
        if (graveListener != null) {
            // The old listener still holds the previous manager, so it is unregistered and rebuilt
            // with the new reference; otherwise grave events would keep reaching the stopped
            // manager.
            HandlerList.unregisterAll(graveListener);
        }
        graveListener = new GraveListener(this, graveManager);
        getServer().getPluginManager().registerEvents(graveListener, this);

        airdropManager.reload();
        killEffectManager.reload();
        restrictionManager.reload();
        scoreboardManager.reload();
        teamGlowManager.reload();

        // Tasks neu starten
        scoreboardManager.startTask();
        teamGlowManager.startTask();

        // Event-System neu laden
        eventManager.reload();
        voteManager.reload();
        spectatorToolsManager.reload();
        deathManager.refreshDeadVoicePermissions();
        // These two managers are null-checked here, unlike the others reloaded above.
        if (startCageManager      != null) startCageManager.reload();
        if (joinRestrictionManager != null) joinRestrictionManager.reload();

        if (webPanelManager != null) webPanelManager.startOrReload();

        // The participant limit is enforced again after teamManager.reload above, so it sees the
        // reloaded teams.
        premiumManager.enforceFreeParticipantLimitOrDisable();

        // Scoreboards für alle Online-Spieler neu anwenden
        scoreboardManager.applyForAllOnline();
        // As in finishEnable, a throwaway ServerStateListener is created only to resync spectator
        // tab visibility.
        new ServerStateListener(this).syncSpectatorTabVisibility();
    }

    // Getter

    /** Datenverwaltung. */
    public DataManager getDataManager() { return dataManager; }

    /** Alarm-Verwaltung. */
    public AlarmManager getAlarmManager() { return alarmManager; }

    /**
     * Like every getter here except those for the data and premium managers, this returns null
     * until finishEnable has assigned the field, and stays null if the premium check disabled the
     * plugin first.
     */
    public SpawnManager getSpawnManager() { return spawnManager; }

    /** Spielzeit-Verwaltung. */
    public PlaytimeManager getPlaytimeManager() { return playtimeManager; }

    public BorderManager getBorderManager() { return borderManager; }

    public CombatManager getCombatManager() { return combatManager; }

    public CarryManager getCarryManager() { return carryManager; }

    public LogoutManager getLogoutManager() { return logoutManager; }

    /** Team-Verwaltung. */
    public TeamManager getTeamManager() { return teamManager; }

    /** Tod-Verwaltung. */
    public DeathManager getDeathManager() { return deathManager; }

    /** Airdrop-Verwaltung. */
    public AirdropManager getAirdropManager() { return airdropManager; }

    /** Airdrop-GUI-Verwaltung. */
    public AirdropGuiManager getAirdropGuiManager() { return airdropGuiManager; }

    /** Nick-Verwaltung. */
    public NickManager getNickManager() { return nickManager; }

    /** Restriktions-Verwaltung. */
    public RestrictionManager getRestrictionManager() { return restrictionManager; }

    /** Scoreboard-Verwaltung. */
    public ScoreboardManager getScoreboardManager() { return scoreboardManager; }

    public TeamGlowManager getTeamGlowManager() { return teamGlowManager; }

    public TeamModifyGui getTeamModifyGui() { return teamModifyGui; }

    /** Event-System-Verwaltung. */
    public EventManager getEventManager() { return eventManager; }

    public VoteManager getVoteManager() { return voteManager; }

    public SpectatorToolsManager getSpectatorToolsManager() { return spectatorToolsManager; }

    /** Premium-Zustand. */
    public PremiumManager getPremiumManager() { return premiumManager; }

    public KillEffectManager getKillEffectManager() { return killEffectManager; }

    /**
     * Assigned near the end of finishEnable, after the tasks have started, so this getter stays
     * null longer than most others during startup.
     */
    public WebPanelManager getWebPanelManager() { return webPanelManager; }

    public JoinRestrictionManager getJoinRestrictionManager() { return joinRestrictionManager; }

    public ApplicationManager getApplicationManager() { return applicationManager; }

    public StartCageManager getStartCageManager() { return startCageManager; }

    /** Grab-System-Verwaltung. */
    public GraveManager getGraveManager() { return graveManager; }
}
