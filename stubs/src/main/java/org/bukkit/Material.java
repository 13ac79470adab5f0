// Stand-in for the Bukkit API: org.bukkit.Material, holding the materials the plugin names and a few to trade.
package org.bukkit;

import java.util.Locale;

/** Item types, each with the largest stack it forms. */
public enum Material {
    AIR(0),
    ARROW,
    BARRIER,
    CHEST,
    COMPARATOR,
    DIAMOND,
    DIAMOND_PICKAXE(1),
    DIAMOND_SWORD(1),
    DIRT,
    EMERALD,
    ENDER_CHEST,
    ENDER_PEARL(16),
    GOLD_INGOT,
    GRASS_BLOCK,
    GRAY_STAINED_GLASS_PANE,
    HOPPER,
    IRON_DOOR,
    IRON_INGOT,
    IRON_SWORD(1),
    LIME_STAINED_GLASS_PANE,
    OAK_DOOR,
    OAK_SIGN(16),
    PAPER,
    RED_STAINED_GLASS_PANE,
    STONE;

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** The material with this name, any case, with or without "minecraft:"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here; Bukkit throws IllegalArgumentException instead.
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
