/*
 * Runs a chest-style menu through which players build, spawn, respawn, inspect, teleport to and
 * delete airdrops, and listens for the clicks and closes on that menu. Each open method builds a
 * fresh inventory and tags it with an AirdropGuiHolder that records the screen, its page and which
 * slot points to which airdrop id; onClick reads that holder to route each click. A Session per
 * player UUID is created on first use and carries the chosen stacks, the spawn settings and the
 * active-list page from one screen to the next. Stacks go from the 27-slot grid into the session
 * when the player moves on to settings, then into the spawn call, and they go back to the player
 * on cancel, on close or when a spawn fails.
 */
package com.zennotor.alarm.airdrop;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.util.MessageUtil;
import com.zennotor.alarm.util.NotificationUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener so that onClick and onClose receive events for every inventory;
 * each handler filters down to its own menus by checking the holder type.
 */
public class AirdropGuiManager implements Listener {
    /**
     * The base-block button steps through this order. The leading null means no block, so stepping
     * past GRAVEL wraps back to none. A block that is not in the list gives an index of -1, and
     * its next step is index 0, which is none.
     */
    private static final List<Material> BASE_BLOCK_CYCLE = Arrays.asList(
            null, Material.IRON_BLOCK, Material.GOLD_BLOCK, Material.DIAMOND_BLOCK,
            Material.EMERALD_BLOCK, Material.NETHERITE_BLOCK, Material.REDSTONE_BLOCK, Material.LAPIS_BLOCK,
            Material.OBSIDIAN, Material.CRYING_OBSIDIAN, Material.STONE, Material.COBBLESTONE,
            Material.OAK_PLANKS, Material.SAND, Material.GRAVEL
    );
    /**
     * Raw slots 0 to 26 of the items screen form the free grid the player fills. The same count
     * caps how many session stacks are shown there.
     */
    private static final int ITEM_SLOT_COUNT = 27;
    /**
     * 21 slots, three rows of seven, inside the border of a 54-slot inventory. The length of this
     * array is the page size of the active list.
     */
    private static final int[] GRID_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };
    /**
     * Up to six recent entries go in the fourth row. Slot 31 is left out so that it can hold the
     * "no entries" placeholder.
     */
    private static final int[] RECENT_SLOTS = {28, 29, 30, 32, 33, 34};
    /**
     * Day, month and time with no year, formatted in the server's default zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss");

    private final MinecraftAlarm plugin;
    /**
     * Keyed by player UUID and kept between menu openings, so a player's last settings and list
     * page are still there the next time.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    public AirdropGuiManager(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the 54-slot main screen. The holder's targets map links each recent-entry slot to its
     * id, so a click on it can respawn that template.
     */
    public void openMain(Player player) {
        AirdropGuiHolder holder = new AirdropGuiHolder(View.MAIN, 0);
        Inventory inv = Bukkit.createInventory(holder, 54, MessageUtil.color("&8Airdrop"));
        fillBackground(inv);

        inv.setItem(20, createItem(Material.CHEST, "&a&lAirdrop Spawnen", true,
                "&7Lege eigene Items fest und stelle",
                "&7den Airdrop im neuen System ein."));
        inv.setItem(24, createItem(Material.COMPASS, "&b&lAktive Airdrops", false,
                "&7Verwalte aktuell gespawnte Airdrops.",
                "&8- Details ansehen",
                "&8- Hinteleportieren",
                "&8- Löschen"));

        inv.setItem(39, createItem(Material.BOOK, "&6&lZuletzt gespawnte Airdrops", false,
                "&7Klicke einen Eintrag an, um denselben",
                "&7Airdrop erneut zu spawnen."));
        List<AirdropManager.RecentAirdropInfo> recent = plugin.getAirdropManager().listRecentAirdrops();
        // Shows the first six entries in the order the manager returns them, or fewer if fewer
        // exist.
        for (int index = 0; index < Math.min(RECENT_SLOTS.length, recent.size()); index++) {
            AirdropManager.RecentAirdropInfo info = recent.get(index);
            Location location = info.location();
            // The spawn time is stored as epoch milliseconds and is turned into local server time
            // only for display.
            String spawnedAt = TIME_FORMAT.format(Instant.ofEpochMilli(info.spawnedAtMillis()).atZone(ZoneId.systemDefault()));
            ItemStack item = createItem(Material.CHEST, "&e&l" + info.label(), false,
                    "&7Gespawnt: &f" + spawnedAt,
                    "&7Items: &f" + info.itemCount(),
                    "&7Welt: &f" + (location.getWorld() == null ? "-" : location.getWorld().getName()),
                    "&7X: &f" + location.getBlockX() + "  &7Y: &f" + location.getBlockY() + "  &7Z: &f" + location.getBlockZ(),
                    " ",
                    "&aKlick: &fDiesen Airdrop erneut spawnen");
            int slot = RECENT_SLOTS[index];
            inv.setItem(slot, item);
            // This slot-to-id link is the only thing the click handler uses to tell a recent entry
            // apart from the background panes.
            holder.targets.put(slot, info.id());
        }
        // The placeholder goes in slot 31, which is not among the recent slots, so it can never
        // cover an entry.
        if (recent.isEmpty()) {
            inv.setItem(31, createItem(Material.GRAY_DYE, "&7Noch keine letzten Airdrops", false,
                    "&7Sobald ein Airdrop gespawnt wurde,",
                    "&7erscheint er hier im Verlauf."));
        }

        inv.setItem(49, createItem(Material.BARRIER, "&cSchließen", false));
        player.openInventory(inv);
    }

    /**
     * Slots 0 to 26 get no background so the player can place stacks there. Slots 27 to 53 get
     * panes, and the buttons then overwrite 45, 49, 50 and 53. Session stacks are placed as
     * clones, so the grid and the session list never share the same stack objects.
     */
    private void openItems(Player player) {
        Session session = getOrInitSession(player);
        Inventory inv = Bukkit.createInventory(new AirdropGuiHolder(View.ITEMS, 0), 54, MessageUtil.color("&8Airdrop &7- &fItems"));

        ItemStack bg = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = ITEM_SLOT_COUNT; i < 54; i++) {
            inv.setItem(i, bg);
        }

        for (int i = 0; i < session.items.size() && i < ITEM_SLOT_COUNT; i++) {
            inv.setItem(i, session.items.get(i).clone());
        }

        inv.setItem(45, createItem(Material.ARROW, "&eZurück zum Hauptmenü", "&7Die Items werden zurückgegeben."));
        inv.setItem(49, createItem(Material.BARRIER, "&cAbbrechen", "&7Schließt das Menü und gibt Items zurück."));
        inv.setItem(50, createItem(Material.LIME_CONCRETE, "&a&lWeiter zu Einstellungen", true,
                "&7Alle Item-Stacks landen garantiert",
                "&7im Airdrop-Chest."));
        inv.setItem(53, createItem(Material.BOOK, "&fHinweis", "&7Lege bis zu 27 Item-Stacks ein.", "&7Verzauberungen bleiben erhalten."));
        player.openInventory(inv);
    }

    private void openSettings(Player player) {
        Session session = getOrInitSession(player);
        AirdropSettings settings = session.settings;

        Inventory inv = Bukkit.createInventory(new AirdropGuiHolder(View.SETTINGS, 0), 54, MessageUtil.color("&8Airdrop &7- &fEinstellungen"));
        fillBackground(inv);

        inv.setItem(10, createItem(Material.MAP, "&6&lOrts-Nachricht",
                "&7Wo die Koordinaten gesendet werden.",
                "&7Channel: &e" + settings.getLocationChannel().name(),
                "&eKlick zum Wechseln"));

        inv.setItem(12, createItem(Material.PLAYER_HEAD, "&6&lFinder-Nachricht",
                "&7Wenn jemand den Airdrop zuerst öffnet.",
                "&7Channel: &e" + settings.getFinderChannel().name(),
                "&7NONE = deaktiviert",
                "&eKlick zum Wechseln"));

        // The icon colour and the status text both come from the same flag, so they always match.
        inv.setItem(14, createItem(settings.isHologramEnabled() ? Material.LIME_CONCRETE : Material.RED_CONCRETE,
                "&e&lHologram",
                "&7Zeigt den Despawn-Timer über dem Chest.",
                "&7Status: " + (settings.isHologramEnabled() ? "&aAktiv" : "&cInaktiv"),
                "&eKlick zum Umschalten"));

        inv.setItem(16, createItem(getDimensionMaterial(settings.getDimension()), "&b&lDimension",
                "&7In welcher Welt der Airdrop spawnt.",
                "&7Aktuell: &f" + settings.getDimension().displayName(),
                "&eKlick zum Wechseln"));

        inv.setItem(19, createItem(Material.COMPASS, "&b&lMin Radius",
                "&7Mindestabstand zum Weltzentrum.",
                "&7Aktuell: &f" + settings.getMinRadius() + " Blöcke",
                "&7L-Klick: &f-50   &7R-Klick: &f+50",
                "&7Shift-L: &f-200  &7Shift-R: &f+200"));

        inv.setItem(21, createItem(Material.SPYGLASS, "&b&lMax Radius",
                "&7Maximaler Abstand zum Weltzentrum.",
                "&7Aktuell: &f" + settings.getMaxRadius() + " Blöcke",
                "&7L-Klick: &f-50   &7R-Klick: &f+50",
                "&7Shift-L: &f-200  &7Shift-R: &f+200"));

        // With no base block set, a barrier icon and "(kein)" stand for it, because a null
        // material cannot be shown.
        Material baseDisplay = settings.getBaseBlock() == null ? Material.BARRIER : settings.getBaseBlock();
        String baseLabel = settings.getBaseBlock() == null ? "&7(kein)" : "&f" + settings.getBaseBlock().name();
        inv.setItem(23, createItem(baseDisplay, "&d&lUnterblock",
                "&7Block unter dem Airdrop-Chest.",
                "&7Aktuell: " + baseLabel,
                "&eKlick zum Weiterschalten"));

        inv.setItem(25, createItem(Material.CLOCK, "&e&lDespawn-Zeit",
                "&7Nach wie vielen Minuten der Chest",
                "&7automatisch entfernt wird.",
                "&7Aktuell: &f" + settings.getDespawnMinutes() + " Minuten",
                "&7L-Klick: &f-1 min   &7R-Klick: &f+1 min",
                "&7Shift-L: &f-5 min   &7Shift-R: &f+5 min"));

        inv.setItem(31, createItem(Material.CHEST, "&fItem-Vorschau",
                "&7" + session.items.size() + " Item-Stack(s) festgelegt.",
                "&8Zurück zu Items, um sie zu ändern."));
        inv.setItem(45, createItem(Material.ARROW, "&eZurück zu Items"));
        inv.setItem(49, createItem(Material.BARRIER, "&cSchließen"));
        inv.setItem(50, createItem(Material.LIME_DYE, "&a&lAirdrop Spawnen", true,
                "&7Spawnt den Airdrop mit den",
                "&7konfigurierten Items und Einstellungen.",
                "&8Items: &f" + session.items.size()));
        player.openInventory(inv);
    }

    /**
     * A page request outside the range is clamped before anything is drawn. Examples of the page
     * count: 0 or 21 entries give (size-1)/21 = 0, which is one page, because Java integer
     * division truncates -1/21 to 0. With 22 entries the result is 1, which is two pages.
     */
    private void openActiveAirdrops(Player player, int page) {
        List<AirdropManager.SpawnedAirdropInfo> active = plugin.getAirdropManager().listActiveAirdrops();
        int maxPage = Math.max(0, (active.size() - 1) / GRID_SLOTS.length);
        int clampedPage = Math.max(0, Math.min(page, maxPage));
        AirdropGuiHolder holder = new AirdropGuiHolder(View.ACTIVE, clampedPage);
        Inventory inv = Bukkit.createInventory(holder, 54, MessageUtil.color("&8Aktive Airdrops &7(" + (clampedPage + 1) + "/" + (maxPage + 1) + ")"));
        fillBackground(inv);

        // For page 1 with 30 entries, start is 21 and end is 30, so nine entries fill slots 10 to
        // 16, 19 and 20.
        int start = clampedPage * GRID_SLOTS.length;
        int end = Math.min(active.size(), start + GRID_SLOTS.length);
        int slotIndex = 0;
        for (int i = start; i < end; i++) {
            AirdropManager.SpawnedAirdropInfo info = active.get(i);
            Location loc = info.location();
            ItemStack item = createItem(Material.CHEST, "&6&l" + info.label(), false,
                    "&7Welt: &f" + (loc.getWorld() == null ? "-" : loc.getWorld().getName()),
                    "&7X: &f" + loc.getBlockX() + "  &7Y: &f" + loc.getBlockY() + "  &7Z: &f" + loc.getBlockZ(),
                    "&7Restzeit: &e" + info.remainingSeconds() + "s",
                    " ",
                    "&aLinksklick: &fTeleport",
                    "&cRechtsklick: &fLöschen");
            int slot = GRID_SLOTS[slotIndex++];
            inv.setItem(slot, item);
            holder.targets.put(slot, info.id());
        }

        // The placeholder sits in grid slot 22 but has no target entry, so clicking it does
        // nothing.
        if (active.isEmpty()) {
            inv.setItem(22, createItem(Material.GRAY_DYE, "&7Keine aktiven Airdrops", false,
                    "&7Aktuell ist kein Airdrop gespawnt."));
        }

        // The page buttons are drawn on every page. The handler and the clamp above deal with
        // clicks past either end.
        inv.setItem(45, createItem(Material.ARROW, "&eVorherige Seite"));
        inv.setItem(49, createItem(Material.BARRIER, "&cZurück zum Hauptmenü"));
        inv.setItem(53, createItem(Material.ARROW, "&eNächste Seite"));
        player.openInventory(inv);
    }

    /**
     * Looks the id up again in the current active list to show fresh details. If the airdrop is
     * gone, a barrier is shown, but the confirm button still carries the id.
     */
    private void openConfirmDelete(Player player, String airdropId, int fromPage) {
        AirdropManager.SpawnedAirdropInfo info = plugin.getAirdropManager().listActiveAirdrops().stream()
                .filter(entry -> entry.id().equals(airdropId))
                .findFirst()
                .orElse(null);

        AirdropGuiHolder holder = new AirdropGuiHolder(View.CONFIRM_DELETE, fromPage);
        // The id is stored under the "yes" slot, and the holder's page remembers which list page
        // to return to.
        holder.targets.put(11, airdropId);
        Inventory inv = Bukkit.createInventory(holder, 27, MessageUtil.color("&4Airdrop wirklich löschen?"));
        fillBackground(inv);

        if (info != null) {
            Location loc = info.location();
            inv.setItem(13, createItem(Material.CHEST, "&6&l" + info.label(), false,
                    "&7X: &f" + loc.getBlockX() + "  &7Y: &f" + loc.getBlockY() + "  &7Z: &f" + loc.getBlockZ(),
                    "&7Restzeit: &e" + info.remainingSeconds() + "s"));
        } else {
            inv.setItem(13, createItem(Material.BARRIER, "&7Airdrop nicht mehr vorhanden"));
        }

        inv.setItem(11, createItem(Material.TNT, "&c&lJa, Löschen", true,
                "&7Entfernt den Airdrop endgültig."));
        inv.setItem(15, createItem(Material.LIME_CONCRETE, "&a&lNein, Abbrechen", false,
                "&7Zurück zur Airdrop-Verwaltung."));
        player.openInventory(inv);
    }

    /**
     * Leaves unless a player clicked while the top inventory belongs to this menu. The items
     * screen gets its own handler because moving items there is allowed. On every other screen,
     * clicks on the top inventory are cancelled and treated as button presses.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (!(event.getView().getTopInventory().getHolder() instanceof AirdropGuiHolder holder)) {
            return;
        }

        // Creating the session here means the defaults are loaded even if the first thing a player
        // does is click a button.
        Session session = getOrInitSession(player);

        if (holder.view == View.ITEMS) {
            handleItemsClick(event, player, session);
            return;
        }

        // Only clicks on the top inventory go on to the button handling, so the raw slot numbers
        // below match the slots used when the view was built.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }
        // Cancelling stops display items from being picked up out of the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();

        switch (holder.view) {
            case MAIN -> {
                if (slot == 20) {
                    // The items view starts with an empty grid each time it is entered from the
                    // main menu. Items still held from a closed settings view go back to the
                    // player first.
                    returnItems(player, session.items);
                    session.items.clear();
                    openItems(player);
                } else if (slot == 24) {
                    // Reopens on the page the player last viewed, which is clamped again if the
                    // list has shrunk since then.
                    openActiveAirdrops(player, session.activePage);
                } else if (slot == 49) {
                    player.closeInventory();
                } else {
                    // Any slot that is not a button is looked up in targets. Background panes have
                    // no entry and are ignored.
                    String recentId = holder.targets.get(slot);
                    if (recentId != null) {
                        player.closeInventory();
                        MessageUtil.send(player, plugin, "&7Airdrop-Vorlage wird erneut gespawnt...");
                        // The menu is already closed, so only chat messages report whether the
                        // respawn worked or failed.
                        plugin.getAirdropManager().respawnRecentAirdrop(recentId,
                                () -> MessageUtil.send(player, plugin, "&aAirdrop erneut gespawnt."),
                                () -> MessageUtil.send(player, plugin, "&cAirdrop-Vorlage konnte nicht erneut gespawnt werden."));
                    }
                }
            }
            case SETTINGS -> {
                // Right-click increases a value and any other click decreases it. Shift chooses
                // the larger step.
                boolean isRight = event.getClick() == ClickType.RIGHT
                        || event.getClick() == ClickType.SHIFT_RIGHT;
                boolean isShift = event.isShiftClick();
                switch (slot) {
                    case 10 -> {
                        session.settings.setLocationChannel(nextChannel(session.settings.getLocationChannel()));
                        openSettings(player);
                    }
                    case 12 -> {
                        session.settings.setFinderChannel(nextChannel(session.settings.getFinderChannel()));
                        openSettings(player);
                    }
                    case 14 -> {
                        session.settings.setHologramEnabled(!session.settings.isHologramEnabled());
                        openSettings(player);
                    }
                    case 16 -> {
                        session.settings.setDimension(session.settings.getDimension().next());
                        openSettings(player);
                    }
                    case 19 -> {
                        int delta = isShift ? 200 : 50;
                        // Example: a minimum of 100 with a shift-left click gives -100, which is
                        // clamped to 0. If the new minimum passes the maximum, the maximum is
                        // pushed up with it: min 500 and max 520 with a right click become 550 and
                        // 550.
                        int newMin = Math.max(0, session.settings.getMinRadius() + (isRight ? delta : -delta));
                        session.settings.setMinRadius(newMin);
                        if (newMin > session.settings.getMaxRadius()) {
                            session.settings.setMaxRadius(newMin);
                        }
                        openSettings(player);
                    }
                    case 21 -> {
                        int delta = isShift ? 200 : 50;
                        // This mirrors the minimum button. Lowering the maximum below the minimum
                        // pulls the minimum down, so the minimum never ends up larger than the
                        // maximum.
                        int newMax = Math.max(0, session.settings.getMaxRadius() + (isRight ? delta : -delta));
                        session.settings.setMaxRadius(newMax);
                        if (newMax < session.settings.getMinRadius()) {
                            session.settings.setMinRadius(newMax);
                        }
                        openSettings(player);
                    }
                    case 23 -> {
                        // Example: GOLD_BLOCK is at index 2, so the next is DIAMOND_BLOCK. GRAVEL
                        // is at index 14, and (14+1)%15 = 0, which gives null (no block).
                        int idx = BASE_BLOCK_CYCLE.indexOf(session.settings.getBaseBlock());
                        session.settings.setBaseBlock(BASE_BLOCK_CYCLE.get((idx + 1) % BASE_BLOCK_CYCLE.size()));
                        openSettings(player);
                    }
                    case 25 -> {
                        int delta = isShift ? 5 : 1;
                        // The floor is one minute and there is no upper bound. Example: 3 minutes
                        // with a shift-left click gives -2, which becomes 1.
                        session.settings.setDespawnMinutes(Math.max(1, session.settings.getDespawnMinutes() + (isRight ? delta : -delta)));
                        openSettings(player);
                    }
                    // Goes back to the grid with clones of the session stacks. The settings
                    // screen's close does not refund anything, because only closes of the items
                    // screen do.
                    case 45 -> openItems(player);
                    case 49 -> player.closeInventory();
                    case 50 -> {
                        // A spawn with no stacks is refused, and the player is sent to the grid to
                        // fill it.
                        if (session.items.isEmpty()) {
                            MessageUtil.send(player, plugin, "&cKeine Items festgelegt. Bitte lege zuerst Items ein.");
                            openItems(player);
                            return;
                        }
                        // Snapshot of the list and settings for the async spawn, so session edits
                        // during the position search do not change this spawn. The items leave the
                        // session here, so a new item set placed during the search stays there.
                        List<ItemStack> itemsCopy = new ArrayList<>(session.items);
                        session.items.clear();
                        AirdropSettings settingsCopy = copySettings(session.settings);
                        player.closeInventory();
                        MessageUtil.send(player, plugin, "&7Suche Airdrop-Position, bitte warten...");
                        // On success nothing is returned, because the stacks have gone into the
                        // airdrop.
                        plugin.getAirdropManager().spawnAirdropAsync(itemsCopy, settingsCopy,
                                () -> MessageUtil.send(player, plugin, "&aAirdrop wurde erfolgreich gespawnt."),
                                () -> {
                                    // After a failure the items go back to the player for another
                                    // attempt.
                                    returnItems(player, itemsCopy);
                                    MessageUtil.send(player, plugin, "&cAirdrop konnte nicht gespawnt werden.");
                                });
                    }
                }
            }
            case ACTIVE -> {
                if (slot == 45) {
                    // Previous never goes below page 0.
                    session.activePage = Math.max(0, holder.page - 1);
                    openActiveAirdrops(player, session.activePage);
                    return;
                }
                if (slot == 49) {
                    openMain(player);
                    return;
                }
                if (slot == 53) {
                    // Next is not capped here. openActiveAirdrops clamps what is drawn, and the
                    // holder keeps the clamped page, so Previous steps back from the page actually
                    // shown. Example: on the last page 1, Next stores 2, page 1 is drawn again,
                    // and Previous then gives 0.
                    session.activePage = holder.page + 1;
                    openActiveAirdrops(player, session.activePage);
                    return;
                }
                String airdropId = holder.targets.get(slot);
                if (airdropId == null) {
                    return;
                }
                // Right or shift-right asks for confirmation before deleting. Every other click
                // type teleports.
                if (event.getClick() == ClickType.RIGHT
                        || event.getClick() == ClickType.SHIFT_RIGHT) {
                    openConfirmDelete(player, airdropId, holder.page);
                } else {
                    // When the teleport fails, the list is redrawn so that the airdrop that has
                    // gone disappears from it.
                    boolean teleported = plugin.getAirdropManager().teleportToAirdrop(player, airdropId);
                    if (teleported) {
                        MessageUtil.send(player, plugin, "&aDu wurdest zum Airdrop teleportiert.");
                        player.closeInventory();
                    } else {
                        MessageUtil.send(player, plugin, "&cAirdrop nicht mehr vorhanden.");
                        openActiveAirdrops(player, holder.page);
                    }
                }
            }
            case CONFIRM_DELETE -> {
                // Every click on this screen goes back to the list, including "no" and the
                // background. Only slot 11 with a stored id deletes anything.
                String airdropId = holder.targets.get(11);
                if (slot == 11 && airdropId != null) {
                    boolean removed = plugin.getAirdropManager().removeAirdrop(airdropId);
                    MessageUtil.send(player, plugin, removed ? "&cAirdrop wurde gelöscht." : "&cAirdrop nicht mehr vorhanden.");
                }
                // Saves the page so that the list reopens where the player started the deletion.
                session.activePage = holder.page;
                openActiveAirdrops(player, holder.page);
            }
        }
    }

    /**
     * Lets the player move stacks freely between their own inventory and the 27-slot grid. Every
     * other click is cancelled and read as a button press on raw slots 45, 49 or 50.
     */
    private void handleItemsClick(InventoryClickEvent event, Player player, Session session) {
        int rawSlot = event.getRawSlot();
        Inventory top = event.getView().getTopInventory();

        // Normal clicks in the player inventory and clicks in the item grid stay free
        if (event.getClickedInventory() != null && event.getClickedInventory().equals(player.getInventory()) && !event.isShiftClick()) {
            return;
        }
        // Raw slots in the player's inventory start at 54 here, so a shift-click from the player's
        // own inventory passes neither check and is cancelled below. Clicks outside the window
        // have a negative raw slot and are cancelled as well.
        if (rawSlot >= 0 && rawSlot < ITEM_SLOT_COUNT) {
            return;
        }

        event.setCancelled(true);

        // The grid is emptied before the main screen opens. That opening fires the close of this
        // screen, and onClose then finds nothing left to hand back.
        if (rawSlot == 45) {
            returnItemsFromGrid(player, top);
            session.items.clear();
            openMain(player);
            return;
        }
        if (rawSlot == 49) {
            returnItemsFromGrid(player, top);
            session.items.clear();
            player.closeInventory();
            return;
        }
        if (rawSlot == 50) {
            // Clones only the non-empty grid slots, in slot order, so gaps are dropped. Stacks in
            // slots 0 and 5 become list positions 0 and 1.
            List<ItemStack> collected = new ArrayList<>();
            for (int i = 0; i < ITEM_SLOT_COUNT; i++) {
                ItemStack stack = top.getItem(i);
                if (stack != null && stack.getType() != Material.AIR) {
                    collected.add(stack.clone());
                }
            }
            // With an empty grid the screen stays open and nothing is changed.
            if (collected.isEmpty()) {
                MessageUtil.send(player, plugin, "&cBitte lege zuerst mindestens ein Item ein.");
                return;
            }
            // Replaces the session list with the new one instead of adding to it, so earlier
            // stacks are not counted twice.
            session.items = collected;
            // The items now live in the session, so the following close must not hand them back
            session.skipItemsCloseRefund = true;
            // Opening settings fires the close of this screen. The flag set just before makes that
            // close skip the refund, so the grid's originals are dropped with the inventory and
            // the session clones are the copies kept.
            openSettings(player);
        }
    }

    /**
     * Reacts only to the items screen. Its grid is handed back unless a move to settings has just
     * set the one-shot flag, which is cleared here so the next close refunds as normal.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof AirdropGuiHolder holder)) {
            return;
        }
        if (holder.view != View.ITEMS) {
            return;
        }

        // Uses get rather than creating a session, so the session may be missing. The grid is
        // still refunded in that case.
        Session session = sessions.get(player.getUniqueId());
        if (session != null && session.skipItemsCloseRefund) {
            session.skipItemsCloseRefund = false;
            return;
        }

        // Example: pressing Escape on the grid gives every placed stack back and empties the
        // session list, so the next visit starts clean.
        returnItemsFromGrid(player, event.getInventory());
        if (session != null) {
            session.items.clear();
        }
    }

    /**
     * Walks grid slots 0 to 26 and skips empty and air slots. Each stack is returned one at a
     * time.
     */
    private void returnItemsFromGrid(Player player, Inventory inv) {
        for (int i = 0; i < ITEM_SLOT_COUNT; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }
            // Taken out of the grid, so the close event that follows a button refund cannot
            // hand it back a second time.
            inv.setItem(i, null);
            returnItems(player, List.of(stack));
        }
    }

    /**
     * addItem returns the part of each stack that did not fit. That remainder is dropped at the
     * player's feet, so nothing is lost when the inventory is full. Example: with no free room, a
     * 64-stack is dropped whole.
     */
    private void returnItems(Player player, List<ItemStack> items) {
        for (ItemStack stack : items) {
            for (ItemStack left : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }
    }

    /**
     * A new session receives the manager's default settings, copied value by value into its own
     * settings object, so later menu edits change only this player's session.
     */
    private Session getOrInitSession(Player player) {
        return sessions.computeIfAbsent(player.getUniqueId(), id -> {
            Session session = new Session();
            AirdropSettings defaults = plugin.getAirdropManager().createDefaultSettings();
            session.settings.setLocationChannel(defaults.getLocationChannel());
            session.settings.setFinderChannel(defaults.getFinderChannel());
            session.settings.setMinRadius(defaults.getMinRadius());
            session.settings.setMaxRadius(defaults.getMaxRadius());
            session.settings.setDespawnMinutes(defaults.getDespawnMinutes());
            session.settings.setHologramEnabled(defaults.isHologramEnabled());
            session.settings.setBaseBlock(defaults.getBaseBlock());
            session.settings.setDimension(defaults.getDimension());
            return session;
        });
    }

    /**
     * Builds a separate settings object holding the eight values the menu edits. The spawn call
     * then gets values that later menu clicks cannot change.
     */
    private AirdropSettings copySettings(AirdropSettings src) {
        AirdropSettings copy = new AirdropSettings();
        copy.setLocationChannel(src.getLocationChannel());
        copy.setFinderChannel(src.getFinderChannel());
        copy.setMinRadius(src.getMinRadius());
        copy.setMaxRadius(src.getMaxRadius());
        copy.setBaseBlock(src.getBaseBlock());
        copy.setDespawnMinutes(src.getDespawnMinutes());
        copy.setHologramEnabled(src.isHologramEnabled());
        copy.setDimension(src.getDimension());
        return copy;
    }

    /**
     * Steps to the next constant by ordinal, and the last one wraps to the first.
     */
    private NotificationUtil.Channel nextChannel(NotificationUtil.Channel channel) {
        NotificationUtil.Channel[] values = NotificationUtil.Channel.values();
        return values[(channel.ordinal() + 1) % values.length];
    }

    /**
     * Picks the dimension button's icon. The switch expression covers each of the three
     * dimensions.
     */
    private Material getDimensionMaterial(AirdropSettings.Dimension dimension) {
        return switch (dimension) {
            case OVERWORLD -> Material.GRASS_BLOCK;
            case NETHER -> Material.NETHERRACK;
            case END -> Material.END_STONE;
        };
    }

    /**
     * Alternates by slot index. A row has nine slots, an odd number, so the colours flip from row
     * to row and form a checkerboard.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack blackFiller = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        ItemStack grayFiller = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, i % 2 == 0 ? blackFiller : grayFiller);
        }
    }

    private ItemStack createItem(Material material, String name, String... lore) {
        return createItem(material, name, false, lore);
    }

    /**
     * Colour codes in the name and each lore line are translated through MessageUtil. getItemMeta
     * gives null for some materials, such as AIR, and then the plain stack is returned.
     */
    private ItemStack createItem(Material material, String name, boolean glint, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.color(name));
            if (lore != null && lore.length > 0) {
                List<String> colored = new ArrayList<>();
                for (String line : lore) {
                    colored.add(MessageUtil.color(line));
                }
                meta.setLore(colored);
            }
            if (glint) {
                // The level restriction is ignored, and the enchantment text is hidden, so only
                // the glow shows. The enchantment serves only to mark the item as highlighted.
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            // Hides attribute tooltips so the menu icons show only the name and lore set here.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Stored in each holder so that a click or close can tell which screen it came from.
     */
    private enum View {
        MAIN,
        ITEMS,
        SETTINGS,
        ACTIVE,
        CONFIRM_DELETE
    }

    /**
     * Per-player state that lives from one menu screen to the next.
     */
    private static final class Session {
        /**
         * Not final, because moving on to settings replaces the whole list.
         */
        private List<ItemStack> items = new ArrayList<>();
        private final AirdropSettings settings = new AirdropSettings();
        private int activePage;
        /**
         * Set just before the items screen gives way to settings, and cleared by the first close
         * it blocks.
         */
        private boolean skipItemsCloseRefund;
    }

    /**
     * Marks an inventory as one of these menus. The click and close handlers find it with
     * instanceof on the inventory's holder.
     */
    private static final class AirdropGuiHolder implements InventoryHolder {
        private final View view;
        private final int page;
        /**
         * Slot-to-airdrop-id links for the view it marks. A slot with no entry is a plain button
         * or background.
         */
        private final Map<Integer, String> targets = new HashMap<>();

        private AirdropGuiHolder(View view, int page) {
            this.view = view;
            this.page = page;
        }

        /**
         * Returns null. The holder is only read through instanceof and its own fields.
         */
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
