// Stand-in for Minecraft: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) copy.add(s.copy());
        return copy.isEmpty() ? EMPTY : new ChargedProjectiles(List.copyOf(copy));
    }

    /** Copies of the loaded projectiles. */
    public List<ItemStack> getItems() { return items.stream().map(ItemStack::copy).toList(); }

    public boolean isEmpty() { return items.isEmpty(); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChargedProjectiles c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    /**
     * Hashes only the number of stacks, unlike Minecraft, which hashes each stack's item and
     * components.
     */
    @Override
    public int hashCode() { return items.size(); }

    @Override
    public String toString() { return "ChargedProjectiles" + items; }
}
