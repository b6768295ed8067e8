// Stand-in (stubs/) for Bukkit's Material: the materials the plug-in names and a few to drop.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BEACON, BOOK, BREAD, CLOCK, COBBLESTONE, COD, COMPASS, DIAMOND, DIAMOND_ORE,
    DIRT, EMERALD, ENDER_EYE, EXPERIENCE_BOTTLE, GOLD_INGOT, GRASS_BLOCK, GRAY_STAINED_GLASS_PANE,
    GUNPOWDER, HOPPER, IRON_INGOT, ITEM_FRAME, LIME_DYE, NAME_TAG, OAK_LOG, OAK_PLANKS, PAPER,
    PLAYER_HEAD, RED_DYE, ROTTEN_FLESH, SALMON, STONE, SUNFLOWER, TNT, TORCH, WHITE_WOOL, WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }

    /**
     * Every material gives 64 here; Bukkit gives each material its own limit, such as 1 for
     * WRITABLE_BOOK.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public static Material matchMaterial(String name) {
        String normalized = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
