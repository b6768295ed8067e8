// Stand-in (stubs/) for Bukkit's Location: a world and block coordinates.
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ) {
    @Override
    public String toString() {
        return getWorld.getName() + " " + (int) getX + "," + (int) getY + "," + (int) getZ;
    }
}
