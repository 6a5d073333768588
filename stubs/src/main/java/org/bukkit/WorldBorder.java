// Stand-in of the Bukkit/Paper server API for building and running MinecraftAlarm without a game server; only what the plug-in calls.
package org.bukkit;

/** A square border; a timed resize moves linearly over real time and is read from the clock. */
public class WorldBorder {

    private final World world;
    private double centerX;
    private double centerZ;
    private double fromSize = 59_999_968;
    private double toSize = 59_999_968;
    private long moveStart;
    private long moveMillis;
    private double damageBuffer = 5;
    private int warningDistance = 5;
    private int warningTime = 15;

    public WorldBorder(World world) {
        this.world = world;
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /** The current side length. */
    public double getSize() {
        long elapsed = System.currentTimeMillis() - moveStart;
        if (moveMillis <= 0 || elapsed >= moveMillis) {
            return toSize;
        }
        return fromSize + (toSize - fromSize) * elapsed / (double) moveMillis;
    }

    public void setSize(double size) {
        setSize(size, 0L);
    }

    /** Moves from the current size to the new one over the given seconds. */
    public void setSize(double size, long seconds) {
        this.fromSize = getSize();
        this.toSize = size;
        this.moveStart = System.currentTimeMillis();
        this.moveMillis = Math.max(0L, seconds) * 1000L;
    }

    public void setDamageBuffer(double blocks) {
        this.damageBuffer = blocks;
    }

    public void setWarningDistance(int distance) {
        this.warningDistance = distance;
    }

    public void setWarningTime(int seconds) {
        this.warningTime = seconds;
    }
}
