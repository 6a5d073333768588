/*
 * Chest menus that let a team's captain accept pending join requests or kick members from a
 * 54-slot inventory. Each menu carries a TeamGuiHolder recording its view, the team id and which
 * slot shows which player; onInventoryClick recognises the menus only through that holder, cancels
 * clicks in them and dispatches by view and raw slot. After an accept or kick the same menu is
 * rebuilt from the team manager so the heads match the new state. Non-captains can open the main
 * menu but only see the team info.
 */
package com.zennotor.alarm.team;

import com.zennotor.alarm.MinecraftAlarm;
import com.zennotor.alarm.model.Team;
import com.zennotor.alarm.util.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TeamModifyGui implements Listener {

    private final MinecraftAlarm plugin;

    public TeamModifyGui(MinecraftAlarm plugin) {
        this.plugin = plugin;
    }

    public void openMainMenu(Player player) {
        // Sends an error and opens nothing when the player has no team.
        Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
        if (team == null) {
            MessageUtil.send(player, plugin, "&cDu bist in keinem Team.");
            return;
        }

        Inventory inventory = Bukkit.createInventory(new TeamGuiHolder(TeamGuiView.MAIN, team.getId()), 54, MessageUtil.color("&8Team Modify"));
        fillBackground(inventory);

        boolean isCaptain = player.getUniqueId().equals(team.getCaptain());
        int requestCount = plugin.getTeamManager().getPendingJoinRequests(team.getId()).size();
        // Team size minus one, floored at zero, shown on the kick button; it is not taken from the
        // kick menu's actual list.
        int memberCount = Math.max(0, team.size() - 1);

        inventory.setItem(13, createItem(Material.NAME_TAG,
            "&6Team: &f" + team.getName(),
            "&7Owner: &f" + resolveName(team.getCaptain()),
            "&7Mitglieder: &f" + team.size()));

        // Slots 20 and 24 must stay in step with the raw-slot checks in onInventoryClick.
        if (isCaptain) {
            inventory.setItem(20, createItem(Material.WRITABLE_BOOK,
                "&aJoin-Anfragen",
                "&7Offen: &f" + requestCount,
                "&eKlick zum Anzeigen/Annehmen"));

            inventory.setItem(24, createItem(Material.IRON_SWORD,
                "&cTeam-Kick",
                "&7Kickbare Mitglieder: &f" + memberCount,
                "&eKlick um Mitglieder zu verwalten"));
        } else {
            inventory.setItem(22, createItem(Material.BARRIER,
                "&cNur Team-Owner",
                "&7Nur der Captain kann hier verwalten."));
        }

        player.openInventory(inventory);
    }

    private void openRequestsMenu(Player player, Team team) {
        Inventory inventory = Bukkit.createInventory(new TeamGuiHolder(TeamGuiView.REQUESTS, team.getId()), 54, MessageUtil.color("&8Team Requests"));
        fillBackground(inventory);
        // The holder is read back from the inventory so the slot map filled below belongs to this
        // inventory.
        TeamGuiHolder holder = (TeamGuiHolder) inventory.getHolder();

        Set<UUID> requests = plugin.getTeamManager().getPendingJoinRequests(team.getId());
        // Heads start at slot 10, second row and second column; reaching slot 44 ends the loop, so
        // at most 28 heads show, four rows of seven, and further entries are left out.
        int slot = 10;
        for (UUID requestId : requests) {
            if (slot >= 44) {
                break;
            }

            OfflinePlayer offline = Bukkit.getOfflinePlayer(requestId);
            // Falls back to the UUID string when the server knows no name for the player.
            String name = offline.getName() == null ? requestId.toString() : offline.getName();
            inventory.setItem(slot, createPlayerHead(offline,
                "&a" + name,
                "&7Anfrage zum Teambeitritt",
                "&eKlick zum Annehmen"));

            // Clicks find the player by this slot entry, not by reading the head item.
            holder.targets.put(slot, requestId);
            slot = nextGridSlot(slot);
        }

        if (requests.isEmpty()) {
            inventory.setItem(22, createItem(Material.GRAY_DYE, "&7Keine offenen Anfragen"));
        }

        // Slot 49, bottom row centre, is the back button in both sub-menus.
        inventory.setItem(49, createItem(Material.ARROW, "&eZurück"));
        player.openInventory(inventory);
    }

    private void openKickMenu(Player player, Team team) {
        Inventory inventory = Bukkit.createInventory(new TeamGuiHolder(TeamGuiView.KICK, team.getId()), 54, MessageUtil.color("&8Team Kick"));
        fillBackground(inventory);
        TeamGuiHolder holder = (TeamGuiHolder) inventory.getHolder();

        int slot = 10;
        for (UUID memberId : team.getMembers()) {
            // The captain is skipped, so only other members can be kicked.
            if (memberId.equals(team.getCaptain())) {
                continue;
            }

            if (slot >= 44) {
                break;
            }

            OfflinePlayer offline = Bukkit.getOfflinePlayer(memberId);
            String name = offline.getName() == null ? memberId.toString() : offline.getName();
            inventory.setItem(slot, createPlayerHead(offline,
                "&c" + name,
                "&7Teammitglied",
                "&eKlick zum Kicken"));

            holder.targets.put(slot, memberId);
            slot = nextGridSlot(slot);
        }

        // Checks the slot map, not the member set, because a team holding only its captain has
        // members but nothing to kick.
        if (holder.targets.isEmpty()) {
            inventory.setItem(22, createItem(Material.GRAY_DYE, "&7Keine kickbaren Mitglieder"));
        }

        inventory.setItem(49, createItem(Material.ARROW, "&eZurück"));
        player.openInventory(inventory);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // The menus are told apart from other inventories only by holder type; titles are not
        // checked.
        InventoryHolder holderRaw = event.getView().getTopInventory().getHolder();
        if (!(holderRaw instanceof TeamGuiHolder holder)) {
            return;
        }

        // Clicks in the player's own lower inventory are neither cancelled nor handled; only the
        // top menu reacts.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        // Cancelled before any further check, so no item leaves the menu even when the click does
        // nothing.
        event.setCancelled(true);

        // The team is looked up again by the holder's id on every click, since it may no longer
        // exist; a missing team closes the menu.
        Team team = plugin.getTeamManager().getTeams().get(holder.teamId);
        if (team == null) {
            player.closeInventory();
            MessageUtil.send(player, plugin, "&cTeam wurde nicht gefunden.");
            return;
        }

        // Captaincy is read from the current team on each click, not from when the menu opened.
        boolean isCaptain = player.getUniqueId().equals(team.getCaptain());
        // The raw slot equals the top inventory index here, because the clicked inventory was just
        // checked to be the top one.
        int slot = event.getRawSlot();

        if (holder.view == TeamGuiView.MAIN) {
            if (!isCaptain) {
                return;
            }

            if (slot == 20) {
                openRequestsMenu(player, team);
                return;
            }

            if (slot == 24) {
                openKickMenu(player, team);
            }

            return;
        }

        // Back is handled before the captain check, so it works for anyone in either sub-menu.
        if (slot == 49) {
            openMainMenu(player);
            return;
        }

        if (!isCaptain) {
            return;
        }

        UUID targetId = holder.targets.get(slot);
        // Filler and empty slots have no entry and are ignored.
        if (targetId == null) {
            return;
        }

        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);

        if (holder.view == TeamGuiView.REQUESTS) {
            MessageUtil.send(player, plugin, plugin.getTeamManager().allowJoinRequest(player, target));
            // Reopened with requests freshly fetched from the manager, so the list matches its
            // state after the accept.
            openRequestsMenu(player, team);
            return;
        }

        if (holder.view == TeamGuiView.KICK) {
            MessageUtil.send(player, plugin, plugin.getTeamManager().kickMember(player, target));
            // The team is fetched again after the kick; if it no longer exists the menu just
            // closes.
            Team refreshed = plugin.getTeamManager().getTeams().get(holder.teamId);
            if (refreshed == null) {
                player.closeInventory();
                return;
            }
            openKickMenu(player, refreshed);
        }
    }

    private void fillBackground(Inventory inventory) {
        // One blank-named pane fills every slot; buttons set afterwards overwrite it.
        ItemStack filler = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private ItemStack createPlayerHead(OfflinePlayer owner, String name, String... lore) {
        ItemStack stack = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) stack.getItemMeta();
        // Without item meta the head is returned bare, with no owner, name or lore.
        if (meta == null) {
            return stack;
        }

        // The owner decides whose skin the head shows.
        meta.setOwningPlayer(owner);
        meta.setDisplayName(MessageUtil.color(name));
        if (lore != null && lore.length > 0) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) {
                colored.add(MessageUtil.color(line));
            }
            meta.setLore(colored);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.setDisplayName(MessageUtil.color(name));
        if (lore != null && lore.length > 0) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) {
                colored.add(MessageUtil.color(line));
            }
            meta.setLore(colored);
        }

        // Hides attribute tooltips, such as the iron sword's attack damage on the kick button.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    // Advances within the inner grid, skipping the left and right border columns.
    private int nextGridSlot(int slot) {
        int next = slot + 1;
        // Example: 16 becomes 17, whose column 8 is the right border, so the result is 19, the
        // first inner column of the next row.
        if ((next % 9) == 8) {
            next += 2;
        }
        return next;
    }

    private String resolveName(UUID uuid) {
        if (uuid == null) {
            // A team without a captain shows "-" as its owner.
            return "-";
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        return offline.getName() == null ? uuid.toString() : offline.getName();
    }

    private enum TeamGuiView {
        MAIN,
        REQUESTS,
        KICK
    }

    private static final class TeamGuiHolder implements InventoryHolder {
        private final TeamGuiView view;
        private final String teamId;
        /**
         * Slot to the UUID of the player whose head sits there; stays empty in the main view.
         */
        private final Map<Integer, UUID> targets = new HashMap<>();

        private TeamGuiHolder(TeamGuiView view, String teamId) {
            this.view = view;
            // A null id becomes an empty string and any id is lowercased with Locale.ROOT; that
            // value is the key passed to getTeams on each click.
            this.teamId = teamId == null ? "" : teamId.toLowerCase(Locale.ROOT);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
