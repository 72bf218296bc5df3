// Stand-in for Minecraft: the items stored inside an item, such as a shulker box, by position.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** The stacks in positions 0, 1, 2, ... (copied; empty stacks keep their position). */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack s : items) copy.add(s.copy());
        int end = copy.size();
        while (end > 0 && copy.get(end - 1).isEmpty()) end--;
        return end == 0 ? EMPTY : new ItemContainerContents(List.copyOf(copy.subList(0, end)));
    }

    /** Copies of every position, empty ones included. */
    public Stream<ItemStack> allItemsCopyStream() { return items.stream().map(ItemStack::copy); }

    public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() { return items.size(); }

    @Override
    public String toString() { return items.toString(); }
}
