package tellarix.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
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
import net.minecraft.world.item.component.ItemLore;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitManager;

/**
 * GUI-based kit icon picker.
 *
 * <p>The top 4 rows mirror the saved kit inventory (27 storage + 9 hotbar).
 * Row 4 shows the kit's armor and offhand, so every slot of the saved
 * {@link net.minecraft.world.entity.player.Inventory} is visible and pickable.
 * Clicking any non-empty kit slot sets that item as the kit's icon (a single
 * copy is saved).
 *
 * <p>Layout (6 rows, 54 slots):
 * <pre>
 * row 0:  [ storage 0-8 ]
 * row 1:  [ storage 9-17 ]
 * row 2:  [ storage 18-26 ]
 * row 3:  [ hotbar     ]
 * row 4:  [ LBL | H | C | L | B | · | OH | · | · ]
 * row 5:  [ ←back | · | · | · | · | · | · | · | clear icon ]
 * </pre>
 */
public final class KitIconPickMenu extends VexMenu {

    private static final int ROWS = 6;
    private static final int SLOT_BACK = ROWS * 9 - 9;     // row 5, col 0
    private static final int SLOT_CLEAR = ROWS * 9 - 1;    // row 5, col 8

    /** Maps every GUI slot to a kit-inventory slot index (-1 = not kit-backed). */
    private static final int[] KIT_SLOT_FOR_GUI = new int[ROWS * 9];

    static {
        // Default all to -1 (not kit-backed).
        Arrays.fill(KIT_SLOT_FOR_GUI, -1);

        // Main storage (GUI rows 0-2 → kit slots 9-35)
        for (int i = 0; i < 27; i++) {
            // GUI rows 0-2 show kit slots 9-35, the main storage, so GUI slot i maps to kit slot 9
            // + i. For example, GUI 0 maps to kit 9 and GUI 26 maps to kit 35.
            KIT_SLOT_FOR_GUI[i] = 9 + i;
        }
        // Hotbar (GUI row 3 → kit slots 0-8)
        for (int i = 0; i < 9; i++) {
            // The hotbar is drawn below storage to match the on-screen player inventory, so GUI 27
            // maps to kit 0 and GUI 35 maps to kit 8.
            KIT_SLOT_FOR_GUI[27 + i] = i;
        }
        // Armor + offhand on row 4
        KIT_SLOT_FOR_GUI[37] = 39; // HEAD
        KIT_SLOT_FOR_GUI[38] = 38; // CHEST
        KIT_SLOT_FOR_GUI[39] = 37; // LEGS
        KIT_SLOT_FOR_GUI[40] = 36; // FEET
        // The offhand sits at kit slot 40. This requires the saved kit array to have at least 41
        // entries, and every index here must stay inside the array returned by KitManager.load.
        KIT_SLOT_FOR_GUI[42] = 40; // OFFHAND
    }

    /**
     * Every slot's display item lives here. Clicks are resolved through KIT_SLOT_FOR_GUI and
     * kitContents, never by reading this container back.
     */
    private final SimpleContainer container = new SimpleContainer(ROWS * 9);
    private final MinecraftServer server;
    private final String kitName;
    private final int returnPage;
    private final ItemStack[] kitContents;

    public KitIconPickMenu(int containerId, Inventory playerInventory,
                           MinecraftServer server, String kitName, int returnPage) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.kitName = kitName;
        this.returnPage = returnPage;

        // This can be null, for example when the kit cannot be loaded. In that case buildContents
        // shows only filler and the back button, and no click sets an icon.
        this.kitContents = KitManager.load(server, kitName);
        buildContents();

        // GUI container slots
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // The slots are locked so the displayed copies can never be taken or replaced. A
                // click only triggers vexClicked.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9,
                        8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, 103 + row * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161));
        }
    }

    private void buildContents() {
        ItemStack grayFill = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");

        // Without contents, every slot except back is filler. The clear button is not drawn here,
        // but a click on SLOT_CLEAR still deletes the icon.
        if (kitContents == null) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                container.setItem(i, grayFill.copy());
            }
            container.setItem(SLOT_BACK, makeBack());
            return;
        }

        // ----- top-three storage rows (mirror inv slots 9-35) -----
        for (int i = 0; i < 27; i++) {
            ItemStack s = kitContents[9 + i];
            // A copy is shown so the hint lore added by withClickHint never changes the
            // kitContents stack. Those stacks are what get saved as the icon.
            container.setItem(i, s.isEmpty() ? grayFill.copy() : withClickHint(s.copy()));
        }
        // ----- hotbar row (mirror inv slots 0-8) -----
        for (int i = 0; i < 9; i++) {
            ItemStack s = kitContents[i];
            container.setItem(27 + i, s.isEmpty() ? grayFill.copy() : withClickHint(s.copy()));
        }

        // ----- row 4: armor + offhand -----
        container.setItem(36, KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), "§7Armor & Offhand"));
        // The kit indices used here must match the row-4 entries in KIT_SLOT_FOR_GUI. Otherwise a
        // click would save a different item than the one shown.
        container.setItem(37, armorSlot(kitContents[39], "§8(no helmet)"));
        container.setItem(38, armorSlot(kitContents[38], "§8(no chestplate)"));
        container.setItem(39, armorSlot(kitContents[37], "§8(no leggings)"));
        container.setItem(40, armorSlot(kitContents[36], "§8(no boots)"));
        container.setItem(41, grayFill.copy());
        container.setItem(42, armorSlot(kitContents[40], "§8(no offhand)"));
        container.setItem(43, grayFill.copy());
        container.setItem(44, grayFill.copy());

        // ----- row 5: nav + clear icon -----
        for (int i = 45; i < 54; i++) {
            container.setItem(i, grayFill.copy());
        }
        container.setItem(SLOT_BACK, makeBack());
        container.setItem(SLOT_CLEAR, KitListMenu.makeItem(Items.BARRIER,
                "§cClear Icon",
                "§7Remove the custom icon",
                "§7and revert to §7chest."));

        // The generic clear button is replaced when an icon already exists, so that it shows the
        // current icon's name.
        ItemStack existing = KitManager.loadIcon(server, kitName);
        if (!existing.isEmpty()) {
            container.setItem(SLOT_CLEAR, KitListMenu.makeItem(Items.BARRIER,
                    "§cClear Icon",
                    "§7Current: §f" + existing.getHoverName().getString(),
                    "§7Click to remove."));
        }
    }

    /**
     * An empty slot shows a labelled gray pane instead of plain filler, which tells the user which
     * equipment piece is missing.
     */
    private ItemStack armorSlot(ItemStack s, String emptyLabel) {
        if (s.isEmpty()) return KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), emptyLabel);
        return withClickHint(s.copy());
    }

    /**
     * Returns the item with a "click to set as icon" line appended to its lore.
     */
    private static ItemStack withClickHint(ItemStack stack) {
        // Any lore the item already has is kept, and the hint line is added at the end.
        ItemLore existing = stack.get(DataComponents.LORE);
        List<Component> lines = new ArrayList<>();
        if (existing != null) lines.addAll(existing.lines());
        lines.add(Component.literal("§e§lClick to set as icon")
                .setStyle(Style.EMPTY.withItalic(false)));
        // This writes into the stack it was given. Callers pass a copy so the kit data keeps no
        // hint.
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Clicks are handled only on the server side, where menus can be opened and icons saved.
        if (!(player instanceof ServerPlayer sp)) return;

        if (slotId == SLOT_BACK) {
            openIconList(sp);
            return;
        }
        if (slotId == SLOT_CLEAR) {
            KitManager.deleteIcon(server, kitName);
            sp.sendSystemMessage(Component.literal(
                    "§a[TellaRix] Cleared icon for kit §e" + kitName + "§a."));
            openIconList(sp);
            return;
        }

        // Look up which kit-inventory slot (if any) this GUI slot mirrors.
        if (kitContents != null && slotId >= 0 && slotId < KIT_SLOT_FOR_GUI.length) {
            int kitSlot = KIT_SLOT_FOR_GUI[slotId];
            if (kitSlot >= 0 && !kitContents[kitSlot].isEmpty()) {
                // Only one item is saved, so a stack of 64 arrows becomes an icon of 1 arrow.
                ItemStack icon = kitContents[kitSlot].copyWithCount(1);
                KitManager.saveIcon(server, kitName, icon);
                sp.sendSystemMessage(Component.literal(
                        "§a[TellaRix] Set icon for kit §e" + kitName
                        + "§a to §f" + icon.getHoverName().getString() + "§a."));
                // There is no return after this, so the vanilla click still runs after the icon
                // list opens. The locked slots block any item movement.
                openIconList(sp);
            }
        }

        vanillaClick(slotId, button, player);
    }

    private void openIconList(ServerPlayer sp) {
        // The list reopens in ICON mode on returnPage, so the user lands back on the page they
        // started from.
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new KitListMenu(id, inv, server,
                        KitListMenu.Mode.ICON, returnPage),
                Component.literal("§6Kit Icons")));
    }

    private static ItemStack makeBack() {
        return KitListMenu.makeItem(Items.ARROW, "§f« Back to Kits",
                "§7Return to the kit list.");
    }

    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-click transfer is disabled, so quick moves cannot pull items into or out of the locked
     * slots.
     */
    @Override public ItemStack quickMoveStack(Player player, int i) { return ItemStack.EMPTY; }
}
