/*
 * Shows a saved kit as a 6-row chest layout that the viewer can look at but not take from, and
 * offers a back arrow to the kit list. The constructor calls buildPreview once, which loads the
 * kit and fills the 54-slot container. It then wraps those slots in KitListMenu.LockedSlot and
 * adds the viewer's own inventory below them. The preview is a snapshot taken when the menu opens.
 * vexClicked reacts only to the back arrow and hands every other click to vanillaClick.
 */
package tellarix.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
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

/**
 * Read-only preview of a saved kit's inventory.
 * Shows only filler and the back button if the kit cannot be loaded.
 */
public class KitPreviewMenu extends VexMenu {

    private static final int ROWS = 6;

    /**
     * Bottom row, middle column: 5*9+4 = 49. Both branches of buildPreview place the back arrow
     * here, and vexClicked matches on it.
     */
    private static final int SLOT_BACK = 5 * 9 + 4;  // 49

    // Armor + offhand layout
    private static final int GUI_LABEL   = 4 * 9;        // 36
    /**
     * Row 4 shows the kit armor in reverse index order so the helmet sits leftmost: kit[39] lands
     * in slot 37 and kit[36] (boots) in slot 40.
     */
    private static final int GUI_HELMET  = 4 * 9 + 1;    // 37  <- kit[39]
    private static final int GUI_CHEST   = 4 * 9 + 2;    // 38  <- kit[38]
    private static final int GUI_LEGS    = 4 * 9 + 3;    // 39  <- kit[37]
    private static final int GUI_BOOTS   = 4 * 9 + 4;    // 40  <- kit[36]
    private static final int GUI_SEP     = 4 * 9 + 5;    // 41
    private static final int GUI_OFFHAND = 4 * 9 + 6;    // 42  <- kit[40]
    private final SimpleContainer container = new SimpleContainer(ROWS * 9);
    private final MinecraftServer server;
    private final String kitName;
    private final int returnPage;

    public KitPreviewMenu(int containerId, Inventory playerInventory,
                          MinecraftServer server, String kitName, int returnPage) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.kitName = kitName;
        this.returnPage = returnPage;

        buildPreview();

        // Kit container
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Container indices 0–53 become menu slots 0–53 in reading order, using col +
                // row*9.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9,
                        8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory + hotbar (regular slots)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9–35 become menu slots 54–80, and hotbar indices 0–8
                // follow as slots 81–89.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161));
        }
    }

    // -------------------------------------------------------------------------
    // Build
    // -------------------------------------------------------------------------

    private void buildPreview() {
        // Expects an array in player-inventory order: 0–8 hotbar, 9–35 main, 36–39 boots to
        // helmet, 40 offhand. It needs at least 41 non-null entries, because indices up to 40 are
        // read and copied.
        ItemStack[] kit = KitManager.load(server, kitName);
        // fill is never placed itself; each slot gets its own copy, so no two slots share a stack
        // instance.
        ItemStack fill = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");

        // When the kit does not load, every slot turns gray and only the back arrow works.
        if (kit == null) {
            // Kit could not be loaded — fill everything + nav and bail
            for (int i = 0; i < ROWS * 9; i++) container.setItem(i, fill.copy());
            container.setItem(SLOT_BACK, makeBack());
            return;
        }

        // Main inventory: kit[9..35] -> rows 0–2
        for (int i = 0; i < 27; i++) container.setItem(i, kit[9 + i].copy());
        // Hotbar: kit[0..8] -> row 3
        for (int i = 0; i < 9; i++) container.setItem(3 * 9 + i, kit[i].copy());

        // Row 4: armor + offhand panel
        container.setItem(GUI_LABEL, KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§7Armor & Offhand"));

        // Armor: kit[39]=helmet, [38]=chest, [37]=legs, [36]=boots
        container.setItem(GUI_HELMET, kit[39].isEmpty()
                ? KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§8(no helmet)")
                : kit[39].copy());
        // An empty armor or offhand entry shows a named gray pane instead of a blank cell, so each
        // position stays labelled.
        container.setItem(GUI_CHEST,  kit[38].isEmpty()
                ? KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§8(no chestplate)")
                : kit[38].copy());
        container.setItem(GUI_LEGS,   kit[37].isEmpty()
                ? KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§8(no leggings)")
                : kit[37].copy());
        container.setItem(GUI_BOOTS,  kit[36].isEmpty()
                ? KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§8(no boots)")
                : kit[36].copy());
        // Slot 41 is a spacer between the boots and the offhand.
        container.setItem(GUI_SEP,    fill.copy());
        container.setItem(GUI_OFFHAND, kit[40].isEmpty()
                ? KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§8(no offhand)")
                : kit[40].copy());
        // Slots 43 and 44 pad the rest of row 4 so it has no empty cells.
        container.setItem(GUI_OFFHAND + 1, fill.copy());
        container.setItem(GUI_OFFHAND + 2, fill.copy());

        // Row 5: full nav bar
        for (int i = 45; i < 54; i++) container.setItem(i, fill.copy());
        // The filler loop over 45–53 also covers 49, so the back arrow has to be set after it or
        // it would be overwritten.
        container.setItem(SLOT_BACK, makeBack());
    }

    private static ItemStack makeBack() {
        return KitListMenu.makeItem(Items.ARROW, "§f« Back to Kits", "§7Return to the kit list.");
    }

    // -------------------------------------------------------------------------
    // Click / validity
    // -------------------------------------------------------------------------

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // The kit list reopens in GIVE mode at returnPage, the page the viewer came from.
        if (slotId == SLOT_BACK && player instanceof ServerPlayer sp) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new KitListMenu(id, inv, server, KitListMenu.Mode.GIVE, returnPage),
                    Component.literal("Give a Kit")));
            return;
        }
        // Every other slot, including the viewer's own inventory, goes through vanillaClick.
        vanillaClick(slotId, button, player);
    }

    /**
     * Always true, so the validity check never closes this menu.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing in either direction.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
