/*
 * Shows a live, read-only copy of another online player's inventory to a viewer in a 9x6 chest
 * screen. The constructor writes fixed decoration, copies the target's items once, then adds 54
 * locked display slots followed by the viewer's own 27 main slots and 9 hotbar slots. Each
 * broadcastChanges looks the target up again by UUID and re-copies its items. The whole menu is
 * resent only if some display slot actually differs. Clicks on display slots are ignored, and
 * stillValid fails once the target has left the player list or is dead.
 */
package tellarix.gui;

import java.util.UUID;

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

public class InventoryViewMenu extends VexMenu {

    private static final int ROWS = 6;
    /**
     * Display slots 36-44 form the fifth row: label, four armor pieces, a separator, the offhand,
     * and fillers at 43 and 44.
     */
    private static final int GUI_LABEL = 36;
    private static final int GUI_HELMET = 37;
    private static final int GUI_CHEST = 38;
    private static final int GUI_LEGS = 39;
    private static final int GUI_BOOTS = 40;
    private static final int GUI_SEP = 41;
    private static final int GUI_OFFHAND = 42;

    /**
     * Backs the 54 display slots only and receives copies of the target's stacks, so nothing
     * placed here is the target's own stack object.
     */
    private final SimpleContainer container = new SimpleContainer(ROWS * 9);
    private final MinecraftServer server;
    /**
     * Only the UUID is kept and the ServerPlayer is looked up again on each use, so a target who
     * has left yields null rather than a stale entity.
     */
    private final UUID targetId;

    public InventoryViewMenu(int containerId, Inventory viewerInventory,
                              MinecraftServer server, ServerPlayer target) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, viewerInventory);
        this.server = server;
        this.targetId = target.getUUID();

        buildStaticDecor(target);
        refreshView(target);

        // 54 fake display slots
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Display slot ids equal container indices, computed as col + row * 9; for
                // example, row 4 col 1 is 37, which is GUI_HELMET.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory rows 1-3 (y=103..139)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The +9 skips hotbar indices 0-8, so row 0 col 0 is viewer index 9.
                addSlot(new Slot(viewerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
            }
        }
        // Player hotbar row (y=161)
        for (int col = 0; col < 9; col++) {
            // Added last, so menu slot ids 0-53 are the display, 54-80 the viewer's main grid and
            // 81-89 the hotbar.
            addSlot(new Slot(viewerInventory, col, 8 + col * 18, 161));
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        // Once the target is gone the view stops updating and keeps its last contents.
        if (target == null) return;
        if (refreshView(target)) {
            // The refresh compares before writing, so this full resend happens only on ticks where
            // at least one display slot changed.
            sendAllDataToRemote();
        }
    }

    private void buildStaticDecor(ServerPlayer target) {
        ItemStack fill = KitListMenu.makeItem(
                McCompat.pane(DyeColor.GRAY), " ");
        // The "(TellaRix)" suffix is added only when the target carries the "tellarix" tag.
        String tag = McCompat.tags(target).contains("tellarix") ? " \u00a77(TellaRix)" : "";

        container.setItem(GUI_LABEL, KitListMenu.makeItem(
                Items.PLAYER_HEAD, "\u00a7f" + target.getName().getString() + tag, "\u00a77Live inventory view"));

        // Each slot gets its own copy, so no two slots share one ItemStack instance.
        container.setItem(GUI_SEP, fill.copy());
        container.setItem(43, fill.copy());
        container.setItem(44, fill.copy());

        // Fill the bottom display row with gray separators
        for (int i = 45; i < 54; i++) {
            container.setItem(i, fill.copy());
        }
    }

    /** Returns true if anything changed. */
    private boolean refreshView(ServerPlayer target) {
        Inventory inv = target.getInventory();
        boolean changed = false;

        // main slots 9-35 -> display rows 0-2
        for (int i = 0; i < 27; i++) {
            // Display slots 0-26 show target indices 9-35 in order; for example, display 5 shows
            // index 14. The |= operator does not short-circuit, so every slot is still updated
            // after the first change is found.
            changed |= setIfDifferent(i, inv.getItem(9 + i));
        }
        // hotbar 0-8 -> display row 3
        for (int i = 0; i < 9; i++) {
            changed |= setIfDifferent(27 + i, inv.getItem(i));
        }
        // armor — slot index 39=helmet, 38=chest, 37=legs, 36=boots
        changed |= setIfDifferent(GUI_HELMET, inv.getItem(39), "\u00a78(no helmet)");
        changed |= setIfDifferent(GUI_CHEST, inv.getItem(38), "\u00a78(no chestplate)");
        changed |= setIfDifferent(GUI_LEGS, inv.getItem(37), "\u00a78(no leggings)");
        changed |= setIfDifferent(GUI_BOOTS, inv.getItem(36), "\u00a78(no boots)");
        // offhand (index 40)
        changed |= setIfDifferent(GUI_OFFHAND, inv.getItem(40), "\u00a78(no offhand)");

        return changed;
    }

    /** Returns true if the slot contents changed. */
    private boolean setIfDifferent(int guiSlot, ItemStack stack) {
        return setIfDifferent(guiSlot, stack, null);
    }

    private boolean setIfDifferent(int guiSlot, ItemStack stack, String emptyLabel) {
        // With a label, an empty stack becomes a labelled gray pane. Without one, an empty stack
        // is copied as empty, so the 36 grid slots simply show nothing.
        ItemStack next = emptyLabel != null
                ? emptyOrItem(stack, emptyLabel)
                : stack.copy();
        ItemStack current = container.getItem(guiSlot);
        // Equal stacks are left untouched and report no change, which is what keeps
        // broadcastChanges from resending every tick.
        if (ItemStack.matches(current, next)) return false;
        container.setItem(guiSlot, next);
        return true;
    }

    private static ItemStack emptyOrItem(ItemStack stack, String emptyLabel) {
        if (stack.isEmpty()) {
            // A new pane is built on each call. As long as makeItem builds matching panes for the
            // same label, a slot that stays empty reports no change.
            return KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), emptyLabel);
        }
        return stack.copy();
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Ids 0-53 are the display and are swallowed. Ids from 54 up (the viewer's inventory) and
        // negative ids go on to the normal handling.
        if (slotId >= 0 && slotId < ROWS * 9) return;
        vanillaClick(slotId, button, player);
    }

    @Override
    public boolean stillValid(Player player) {
        ServerPlayer target = server.getPlayerList().getPlayer(targetId);
        // A dead target that is still in the player list also ends the menu.
        return target != null && target.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
