/*
 * Asks a player twice before deleting a named kit, in a 9x3 chest screen. The top three rows are
 * locked decoration and the lower rows are the player's own inventory and hotbar. The finalStep
 * flag chooses which of two layouts refresh draws into slots 11, 13 and 15. Clicking slot 15 in
 * the first stage switches to the second layout and resends the screen. Clicking it in the second
 * stage calls KitManager.delete, closes the screen and messages the player. Slot 11 closes the
 * screen in either stage.
 */
package tellarix.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitManager;

public class KitDeleteConfirmMenu extends VexMenu {

    private static final int SLOT_LEFT  = 11; // cancel
    private static final int SLOT_CENTER = 13; // label / stage indicator
    private static final int SLOT_RIGHT = 15; // confirm

    // 3 rows
    private final SimpleContainer container = new SimpleContainer(3 * 9);

    private final MinecraftServer server;
    private final String kitName;
    /**
     * Starts false and is only ever set to true; returning to the first stage means reopening the
     * menu.
     */
    private boolean finalStep = false;

    public KitDeleteConfirmMenu(int containerId, Inventory playerInventory,
                                MinecraftServer server, String kitName) {
        super(MenuType.GENERIC_9x3, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.kitName = kitName;

        refresh();

        // 3 fake decor rows
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Slot ids 0-26 equal container indices, so 11, 13 and 15 are both container
                // positions and the ids vexClicked compares against, all in the middle row.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory rows 1-3
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Player hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    private void refresh() {
        ItemStack filler = KitListMenu.makeItem(
                McCompat.pane(DyeColor.GRAY), " ");
        // Every call first resets all 27 slots to filler, so switching stages leaves nothing from
        // the previous layout behind.
        for (int i = 0; i < 27; i++) container.setItem(i, filler.copy());

        if (!finalStep) {
            // Stage 1 — show kit info + choices
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.CHEST,
                    "\u00a7e\u00a7l" + kitName,
                    "\u00a77Contains \u00a7f" + KitManager.countItems(server, kitName) + "\u00a77 item(s)"));

            container.setItem(SLOT_LEFT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),
                    "\u00a7aCancel", "\u00a77Keep this kit."));

            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),
                    "\u00a7cDelete", "\u00a77Are you sure you want to",
                    "\u00a77delete kit \u00a7e" + kitName + "\u00a77?"));
        } else {
            // Stage 2 — final confirmation
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.BARRIER,
                    "\u00a7c\u00a7l\u26a0 Cannot be undone!",
                    "\u00a74Deleting: \u00a7e" + kitName));

            container.setItem(SLOT_LEFT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),
                    "\u00a7aNo, go back", "\u00a77Kit will not be deleted."));

            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),
                    "\u00a7c\u00a7lYes, delete forever!", "\u00a74This cannot be undone!"));
        }
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        if (!finalStep) {
            if (slotId == SLOT_RIGHT) {
                // The flag must change before refresh so that the second layout is drawn, and
                // sendAllDataToRemote then pushes the redrawn slots to the client.
                finalStep = true;
                refresh();
                sendAllDataToRemote();
            } else if (slotId == SLOT_LEFT) {
                player.closeContainer();
            }
        } else {
            if (slotId == SLOT_RIGHT) {
                // Reached only on a second click of slot 15, after the first click switched the
                // layout. Deletion runs before the screen closes, and the chat message goes only
                // to a ServerPlayer clicker.
                KitManager.delete(server, kitName);
                player.closeContainer();
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.literal(
                            "\u00a7a[TellaRix] Kit '\u00a7e" + kitName + "\u00a7a' has been deleted."));
                }
            } else if (slotId == SLOT_LEFT) {
                player.closeContainer();
            }
        }
        // Every click still falls through here, including clicks on slots 11 and 15 and clicks
        // after closeContainer.
        vanillaClick(slotId, button, player);
    }

    @Override
    public boolean stillValid(Player player) { return true; }
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
