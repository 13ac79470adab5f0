// Stand-in for the Bukkit API (org.bukkit.Location), written for the ZenviTro stand-in host.
package org.bukkit;

/** A point in a world. */
public class Location implements Cloneable {
    private final World world;
    /**
     * These are final and there is no yaw or pitch; Bukkit's Location has both, plus setters.
     */
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public String toString() {
        return "Location{" + (world == null ? null : world.getName()) + "," + x + "," + y + "," + z + "}";
    }
}
