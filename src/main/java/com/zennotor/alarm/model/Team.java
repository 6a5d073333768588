/*
 * Holds one team's mutable state: a fixed id, a renameable name, members in insertion order, an
 * optional captain, an elimination flag, a colour name, a lives counter and a creation time. The
 * accessors do no validation. getMembers returns the live set, so changes made through it affect
 * the team directly.
 */
package com.zennotor.alarm.model;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;

/**
 * A team with its members in join order, so the first member is the natural captain fallback.
 */
public class Team {

    private final String id;
    private String name;
    /**
     * A LinkedHashSet ignores duplicate adds, and re-adding an existing member keeps their first
     * position.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    /**
     * May be null, and nothing here checks that the captain is a member.
     */
    private UUID captain;
    private boolean eliminated;
    private String colorName;
    /**
     * -1 means team lives are off.
     */
    private int livesRemaining = -1;
    /**
     * Defaults to the construction time and can be overwritten through setCreatedAt.
     */
    private long createdAt = System.currentTimeMillis();

    public Team(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<UUID> getMembers() {
        return members;
    }

    public void addMember(UUID uuid) {
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public int size() {
        return members.size();
    }

    public UUID getCaptain() {
        return captain;
    }

    public void setCaptain(UUID captain) {
        this.captain = captain;
    }

    public boolean isEliminated() {
        return eliminated;
    }

    public void setEliminated(boolean eliminated) {
        this.eliminated = eliminated;
    }

    public String getColorName() {
        return colorName;
    }

    public void setColorName(String colorName) {
        this.colorName = colorName;
    }

    /**
     * The ChatColor named by colorName; a missing or unknown name gives WHITE.
     */
    public ChatColor getColor() {
        if (colorName == null) {
            return ChatColor.WHITE;
        }
        try {
            // Trimmed and uppercased with Locale.ROOT, so " dark_red " gives DARK_RED whatever the
            // server locale.
            return ChatColor.valueOf(colorName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return ChatColor.WHITE;
        }
    }

    public int getLivesRemaining() {
        return livesRemaining;
    }

    public void setLivesRemaining(int livesRemaining) {
        this.livesRemaining = livesRemaining;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
