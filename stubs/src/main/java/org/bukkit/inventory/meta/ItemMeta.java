// Stand-in (stubs/) for Bukkit's ItemMeta: name, lore, enchants, flags, model data and stored data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class in this stub, where Bukkit's ItemMeta is an interface.
 */
public class ItemMeta implements Cloneable {
    private String displayName = "";
    private List<String> lore = new ArrayList<>();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private PersistentDataContainer container = new PersistentDataContainer();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null ? "" : name;
    }

    public List<String> getLore() {
        return new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    /**
     * No level limit is checked, whatever the flag says. Re-adding an enchantment at a new level
     * returns false here. Bukkit refuses out-of-range levels unless told to ignore the limit, and
     * it returns true for a changed level.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return enchants.put(enchantment, level) == null;
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.lore = new ArrayList<>(lore);
        copy.enchants = new LinkedHashMap<>(enchants);
        copy.flags = EnumSet.noneOf(ItemFlag.class);
        copy.flags.addAll(flags);
        copy.customModelData = customModelData;
        copy.container = container.copy();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && displayName.equals(meta.displayName) && lore.equals(meta.lore)
                && enchants.equals(meta.enchants) && flags.equals(meta.flags)
                && Objects.equals(customModelData, meta.customModelData) && container.equals(meta.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, customModelData);
    }
}
