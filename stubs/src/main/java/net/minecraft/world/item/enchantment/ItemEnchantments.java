// Stand-in for Minecraft: the enchantments on an item and their levels.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = levels;
    }

    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(levels.keySet()); }

    /** 0 when the enchantment is not there. */
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + levels; }

    /** An editable copy; {@link #toImmutable} makes the finished component. */
    public static final class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        /** Sets the level; 0 or less removes the enchantment. Levels above 255 are cut to 255. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        /** Raises the level to {@code level} if it is lower. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(levels)));
        }
    }
}
