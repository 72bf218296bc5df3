// Stand-in for Minecraft: a menu of slots; a plain click moves the stack between the slot and the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private Consumer<AbstractContainerMenu> synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {}

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** A pick-up click swaps the cursor stack with the slot's, where the slot allows it. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        ItemStack inSlot = slot.getItem();
        if ((inSlot.isEmpty() || slot.mayPickup(player)) && (carried.isEmpty() || slot.mayPlace(carried))) {
            slot.set(carried);
            carried = inSlot;
        }
    }

    /**
     * Does nothing here, while Minecraft sends changed slots and data to listeners.
     */
    public void broadcastChanges() {}

    /** Set by the player that opens the menu: how the whole menu is sent to it. */
    public void setSynchronizer(Consumer<AbstractContainerMenu> synchronizer) { this.synchronizer = synchronizer; }

    /** Sends the whole menu to its viewer again. */
    public void sendAllDataToRemote() {
        if (synchronizer != null) synchronizer.accept(this);
    }

    public void removed(Player player) {}
}
