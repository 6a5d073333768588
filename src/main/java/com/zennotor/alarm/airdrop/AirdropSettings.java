/*
 * Holds mutable airdrop options with these defaults: chat for both notification channels, a radius
 * of 150 to 900, 20 despawn minutes, the hologram on and the Overworld dimension. The base block
 * starts null. The Dimension enum cycles through its three values and gives each a display name.
 */
package com.zennotor.alarm.airdrop;

import com.zennotor.alarm.util.NotificationUtil;

import org.bukkit.Material;

public class AirdropSettings {

    public enum Dimension {
        OVERWORLD,
        NETHER,
        END;

        public Dimension next() {
            Dimension[] values = Dimension.values();
            // Wraps past the last value. END has ordinal 2, so (2 + 1) % 3 = 0, which gives
            // OVERWORLD.
            return values[(this.ordinal() + 1) % values.length];
        }

        public String displayName() {
            // The switch covers all three constants, so it needs no default branch, and any new
            // constant must be added here for this to compile.
            return switch (this) {
                case OVERWORLD -> "Overworld";
                case NETHER -> "Nether";
                case END -> "End";
            };
        }
    }

    private NotificationUtil.Channel locationChannel = NotificationUtil.Channel.CHAT;
    private NotificationUtil.Channel finderChannel = NotificationUtil.Channel.CHAT;
    /**
     * The setters store values as given with no range checks, so nothing here keeps minRadius at
     * or below maxRadius.
     */
    private int minRadius = 150;
    private int maxRadius = 900;
    /**
     * This field has no initializer, so it stays null until setBaseBlock is called.
     */
    private Material baseBlock;
    private int despawnMinutes = 20;
    private boolean hologramEnabled = true;
    private Dimension dimension = Dimension.OVERWORLD;

    public NotificationUtil.Channel getLocationChannel() {
        return locationChannel;
    }

    public void setLocationChannel(NotificationUtil.Channel locationChannel) {
        this.locationChannel = locationChannel;
    }

    public NotificationUtil.Channel getFinderChannel() {
        return finderChannel;
    }

    public void setFinderChannel(NotificationUtil.Channel finderChannel) {
        this.finderChannel = finderChannel;
    }

    public int getMinRadius() {
        return minRadius;
    }

    public void setMinRadius(int minRadius) {
        this.minRadius = minRadius;
    }

    public int getMaxRadius() {
        return maxRadius;
    }

    public void setMaxRadius(int maxRadius) {
        this.maxRadius = maxRadius;
    }

    public Material getBaseBlock() {
        return baseBlock;
    }

    public void setBaseBlock(Material baseBlock) {
        this.baseBlock = baseBlock;
    }

    public int getDespawnMinutes() {
        return despawnMinutes;
    }

    public void setDespawnMinutes(int despawnMinutes) {
        this.despawnMinutes = despawnMinutes;
    }

    public boolean isHologramEnabled() {
        return hologramEnabled;
    }

    public void setHologramEnabled(boolean hologramEnabled) {
        this.hologramEnabled = hologramEnabled;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
