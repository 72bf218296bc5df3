package tellarix.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Reflection helper for running our custom menus on Bukkit-based servers.
 */
final class BukkitCompat {
    private BukkitCompat() {}

    /**
     * Sets the menu's {@code player} field to the Bukkit entity of the inventory's
     * player. No-op where that method or field is not available.
     */
    static void setMenuPlayer(AbstractContainerMenu menu, Inventory playerInventory) {
        // Any reflection failure, such as a missing method or field, leaves the menu's player
        // field unchanged.
        try {
            // Looked up on the runtime class because getBukkitEntity only exists on Bukkit-patched
            // servers.
            Method getBukkitEntity =
                playerInventory.player.getClass().getMethod("getBukkitEntity");
            Object craftPlayer = getBukkitEntity.invoke(playerInventory.player);

            Field playerField = AbstractContainerMenu.class.getDeclaredField("player");
            // The field is not public, so access checks must be disabled before writing to it.
            playerField.setAccessible(true);
            playerField.set(menu, craftPlayer);
        } catch (Exception ignored) {
            // Not on a Bukkit-based server; leave the menu unchanged
        }
    }
}
