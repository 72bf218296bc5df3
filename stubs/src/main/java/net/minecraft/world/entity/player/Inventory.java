// Stand-in for Minecraft: a player's 41 slots (0-35 main, 36-39 armour feet to head, 40 off-hand).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public int getSelectedSlot() { return selected; }
    public ItemStack getSelectedItem() { return getItem(selected); }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < 36; i++) if (getItem(i).isEmpty()) return i;
        return -1;
    }

    /** Merges into matching stacks, then fills free slots; what fits is taken from the stack. */
    public boolean add(ItemStack stack) {
        // Merges only into main slots in order, where Minecraft tries the selected slot and the
        // off-hand first.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack here = getItem(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (move > 0) {
                    here.grow(move);
                    stack.shrink(move);
                }
            }
        }
        int free;
        while (!stack.isEmpty() && (free = getFreeSlot()) >= 0) {
            setItem(free, stack.copy());
            stack.setCount(0);
        }
        return stack.isEmpty();
    }

    int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }
}
