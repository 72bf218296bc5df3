// Stand-in for Minecraft: a numbered set of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * Minecraft leaves setChanged abstract; here it does nothing.
     */
    default void setChanged() {}

    default void startOpen(net.minecraft.world.entity.player.Player player) {}

    default void stopOpen(net.minecraft.world.entity.player.Player player) {}

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
