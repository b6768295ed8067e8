// Stand-in (stubs/) for Bukkit's Enchantment: only the one the plug-in uses for glow.
package org.bukkit.enchantments;

public record Enchantment(String name) {
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
}
