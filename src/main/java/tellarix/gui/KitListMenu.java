/*
 * Pages through the saved kit names in a six-row chest screen and turns a click on a kit into the
 * action for the menu's Mode: a delete-confirm, icon-pick or player-select screen, a team or
 * everyone-online give, a Kit Potion, or a posted share ID. The kit list is read once when the
 * menu is built. refresh rebuilds all 54 container stacks for the current page and is rerun by the
 * prev/next handlers, which then push the container to the client. Every top slot is a LockedSlot,
 * so clicks reach vexClicked instead of moving items. The player inventory slots follow at menu
 * indexes 54 to 89.
 */
package tellarix.gui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitCli;
import tellarix.kit.KitManager;
import tellarix.kit.KitPotion;
import tellarix.kit.KitShareCodec;
import tellarix.team.TeamManager;

/**
 * Scrollable kit list GUI with several operating modes:
 *
 * <ul>
 *   <li>{@link Mode#GIVE} — click any kit to open a {@link PlayerSelectMenu} for recipient choice.
 *       Shift-click instead issues a {@link tellarix.kit.KitPotion} directly to the admin's inventory
 *       (no player-select step).</li>
 *   <li>{@link Mode#GIVE_TEAM} — click any kit to give it to the team.</li>
 *   <li>{@link Mode#GIVE_ALL} — click any kit to give it to everyone online; shift-click issues a Kit Potion.</li>
 *   <li>{@link Mode#DELETE} — click any kit to open a {@link KitDeleteConfirmMenu}.</li>
 *   <li>{@link Mode#ICON} — click any kit to open a {@link KitIconPickMenu} for picking a custom icon.</li>
 *   <li>{@link Mode#GET_ID} — click any kit to post its shareable kit ID to chat.</li>
 * </ul>
 *
 * <p>Layout (6 rows, 54 slots):
 * <pre>
 * rows 0-4: kit slots (45 slots per page)
 * row 5:    [← Prev | · | · | · | Info | · | · | · | Next →]
 * </pre>
 */
public class KitListMenu extends VexMenu {

    private static final int ROWS = 6;
    /**
     * GRID_SLOTS and SLOT_PREV are both 45 because the grid covers container indexes 0-44 and the
     * footer starts at 45. Prev is the footer's first cell, Info is 49 and Next is 53.
     */
    private static final int GRID_SLOTS = ROWS * 9 - 9;  // 45
    private static final int SLOT_PREV = ROWS * 9 - 9;   // 45
    private static final int SLOT_INFO = ROWS * 9 - 5;   // 49
    private static final int SLOT_NEXT = ROWS * 9 - 1;   // 53

    /**
     * GIVE has no branch of its own: it is the final else both in refresh and in vexClicked.
     */
    public enum Mode { DELETE, GIVE, GIVE_TEAM, GIVE_ALL, ICON, GET_ID }

    private final SimpleContainer container;
    private final MinecraftServer server;
    private final Mode mode;
    /**
     * Snapshot taken once in the constructor. Kits saved or deleted while the menu is open do not
     * appear until a new KitListMenu is built, for example after coming back from a sub-menu.
     */
    private final List<String> kits;
    private final String teamName;
    /**
     * Zero-based and not clamped. A startPage past the last page shows an empty grid with only
     * Prev active, and the info reads, e.g., "Page 3 / 2".
     */
    private int page = 0;

    public KitListMenu(int containerId, Inventory playerInventory, MinecraftServer server, Mode mode) {
        this(containerId, playerInventory, server, mode, 0, null);
    }

    /** Opens on a specific page (preserves position when navigating back). */
    public KitListMenu(int containerId, Inventory playerInventory, MinecraftServer server,
                       Mode mode, int startPage) {
        this(containerId, playerInventory, server, mode, startPage, null);
    }

    public KitListMenu(int containerId, Inventory playerInventory, MinecraftServer server,
                       String teamName) {
        // Team menus always open in GIVE_TEAM mode on page 0.
        this(containerId, playerInventory, server, Mode.GIVE_TEAM, 0, teamName);
    }

    public KitListMenu(int containerId, Inventory playerInventory, MinecraftServer server,
                       Mode mode, int startPage, String teamName) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.container = new SimpleContainer(ROWS * 9);
        this.server = server;
        this.mode = mode;
        this.kits = KitManager.list(server);
        this.page = startPage;
        this.teamName = teamName;
        // Fills the container before any slot is added. The slots only reference container
        // indexes, so the order is harmless.
        refresh();

        // GUI container slots
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Container slot n sits at column n % 9 and row n / 9 on an 18-pixel grid whose
                // top-left cell is at (8, 18).
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indexes 9-35 are the player's main storage and 0-8 the hotbar, so rows
                // start at 9.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161));
        }
    }

    private void refresh() {
        ItemStack grayFill = makeItem(McCompat.pane(DyeColor.GRAY), " ");

        // Footer
        for (int i = GRID_SLOTS; i < ROWS * 9; i++) {
            // Every footer cell is filled with a gray pane first, and Info, Prev and Next
            // overwrite their cells next.
            container.setItem(i, grayFill.copy());
        }

        // Pages round up: 46 kits gives ceil(46/45) = 2. With 0 kits, max(1, 0) still makes the
        // info read "Page 1 / 1".
        int totalPages = Math.max(1, (int) Math.ceil((double) kits.size() / GRID_SLOTS));
        container.setItem(SLOT_INFO, makeItem(
                Items.PAPER,
                "§fPage §e" + (page + 1) + " §f/ §e" + totalPages,
                "§7" + kits.size() + " kit(s) saved"
        ));
        // The arrows only appear when a move is possible. Otherwise the cell stays plain filler,
        // and the click handlers recheck the same bounds.
        container.setItem(SLOT_PREV, page > 0 ? makeItem(Items.ARROW, "§f« Previous page") : grayFill.copy());
        container.setItem(SLOT_NEXT, (page + 1) < totalPages ? makeItem(Items.ARROW, "§fNext page »") : grayFill.copy());

        // Kit rows
        int start = page * GRID_SLOTS;
        for (int i = 0; i < GRID_SLOTS; i++) {
            // Page offset plus cell: on page 1, cell 3 maps to kit index 45 + 3 = 48.
            int idx = start + i;
            if (idx < kits.size()) {
                String name = kits.get(idx);
                // The item count and icon are loaded again for every visible kit on each refresh,
                // so a page of 45 kits makes 90 KitManager calls.
                int count = KitManager.countItems(server, name);
                ItemStack iconStack = KitManager.loadIcon(server, name);
                if (mode == Mode.DELETE) {
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            "§c§lClick to delete"));
                } else if (mode == Mode.GIVE_TEAM) {
                    // Looked up again per kit. If the lookup returns null, both roster counts show
                    // 0.
                    TeamManager.BotTeam team = TeamManager.get(teamName);
                    int botCount = team != null ? team.getBotNames().size() : 0;
                    int humCount = team != null ? team.getPlayerNames().size() : 0;
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            "§a§lClick to give to team §e§l" + teamName,
                            "§7" + botCount + " bot(s), §f" + humCount + " §7player(s) on roster"));
                } else if (mode == Mode.GIVE_ALL) {
                    // Recounted for each kit cell, so all cells show the same number taken at
                    // refresh time.
                    int online = countOnlineRecipients();
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            "§a§lClick to give to everyone online",
                            "§7" + online + " §7player(s) + bot(s) in world"));
                } else if (mode == Mode.ICON) {
                    String iconHint = iconStack.isEmpty()
                            ? "§7No icon set"
                            : "§7Icon: §f" + iconStack.getHoverName().getString();
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            iconHint,
                            "§e§lClick to set icon"));
                } else if (mode == Mode.GET_ID) {
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            "§b§lClick to get kit ID",
                            "§7Posts a shareable kit ID to chat"));
                } else {
                    container.setItem(i, applyLabel(iconStack,
                            "§e§l" + name,
                            "§7" + count + " item(s)",
                            "§a§lClick to give",
                            "§7Shift-click for §5Kit Potion"));
                }
            } else {
                // Cells past the end of the list are left empty, not gray, which marks where the
                // list stops.
                container.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;

        // A Prev click on page 0 does not return here. Slot 45 is outside the grid, so it falls
        // through to vanillaClick.
        if (slotId == SLOT_PREV && page > 0) {
            page--;
            refresh();
            // The rebuild happens on the server's container only, so the whole menu is resent to
            // the client.
            sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_NEXT) {
            // There is no max(1, ...) here. With 0 kits this gives 0, so page + 1 < 0 is false and
            // Next does nothing.
            int totalPages = (int) Math.ceil((double) kits.size() / GRID_SLOTS);
            if (page + 1 < totalPages) {
                page++;
                refresh();
                sendAllDataToRemote();
                return;
            }
        }

        if (slotId >= 0 && slotId < GRID_SLOTS) {
            int idx = page * GRID_SLOTS + slotId;
            if (idx >= kits.size()) return;
            String kitName = kits.get(idx);

            // Shift-click in GIVE/GIVE_ALL mode: hand the admin a Kit Potion directly.
            if ((mode == Mode.GIVE || mode == Mode.GIVE_ALL) && quickMove) {
                var potion = KitPotion.create(kitName);
                // add returns false when the potion does not fit, and the potion is then dropped
                // at the player's feet instead of being lost.
                if (!sp.getInventory().add(potion)) {
                    sp.drop(potion, false);
                }
                return;
            }

            if (mode == Mode.DELETE) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new KitDeleteConfirmMenu(id, inv, server, kitName),
                        Component.literal("§cDelete Kit: §e" + kitName)
                ));
            } else if (mode == Mode.GIVE_TEAM) {
                giveKitToTeam(sp, kitName);
            } else if (mode == Mode.GIVE_ALL) {
                giveKitToEveryone(sp, kitName);
            } else if (mode == Mode.ICON) {
                // The current page is passed on, so the icon picker's Back and Clear buttons
                // reopen this ICON list on the same page.
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new KitIconPickMenu(id, inv, server, kitName, page),
                        Component.literal("§6Set Icon: §e" + kitName)
                ));
            } else if (mode == Mode.GET_ID) {
                // The menu is closed before encoding, so the kit ID or error message is read in
                // chat. If encode returns null, only the error is sent.
                sp.closeContainer();
                String id = KitShareCodec.encode(server, kitName);
                if (id == null) {
                    sp.sendSystemMessage(Component.literal(
                            "[TellaRix] Could not encode kit '§e" + kitName + "§r'."));
                    return;
                }
                KitCli.sendKitIdMessage(
                        sp.createCommandSourceStack(), kitName, id);
            } else {
                // page is a mutable field, so it is copied to a local. The lambda then gets the
                // page from the moment of the click.
                int currentPage = page;
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new PlayerSelectMenu(id, inv, server, kitName, currentPage),
                        Component.literal("§aGive Kit: §e" + kitName)
                ));
            }
        }
        // This is reached by every click that did not return earlier, including the
        // player-inventory slots below the grid and the Next click on the last page.
        vanillaClick(slotId, button, player);
    }

    private void giveKitToTeam(ServerPlayer requester, String kitName) {
        KitCli.giveToTeam(
                requester.createCommandSourceStack(), server, teamName, kitName);
    }

    private void giveKitToEveryone(ServerPlayer requester, String kitName) {
        KitCli.giveToAll(requester.createCommandSourceStack(), server, kitName);
    }

    /** Count deduped living, non-spectator recipients (real players + alive bots). */
    private int countOnlineRecipients() {
        // Players are counted once per UUID. Dead players and spectators are skipped.
        int n = 0;
        Set<UUID> seen = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (seen.add(p.getUUID())) n++;
        }
        return n;
    }

    /** Returns the 0-indexed page currently shown. */
    public int getPage() { return page; }

    @Override
    public boolean stillValid(Player player) {
        // Always true, so the menu never closes itself because of distance or a missing block.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY stops vanilla shift-click transfers. Shift-clicks are seen in vexClicked
        // through its quickMove flag.
        return ItemStack.EMPTY;
    }

    /**
     * Returns a copy of the given icon stack with the given display name and
     * lore applied. If the icon stack is empty, falls back to a generic chest.
     */
    static ItemStack applyLabel(ItemStack icon, String name, String... lore) {
        // The fallback icon is a chest. copyWithCount(1) shows a single item and leaves the
        // caller's stored icon stack unchanged.
        ItemStack stack = icon.isEmpty() ? new ItemStack(Items.CHEST) : icon.copyWithCount(1);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        // With no lore arguments, any lore already on the copied icon stays. When lore is given,
        // it replaces the old lore completely.
        if (lore.length > 0) {
            // Each line is set non-italic because Minecraft draws custom names and lore in italics
            // by default.
            var lines = Arrays.stream(lore)
                    .map(l -> (Component) Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                    .toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /** Convenience for static-label items (Paper, Arrow): a new stack with the given name and lore. */
    static ItemStack makeItem(Item item, String name, String... lore) {
        // Unlike applyLabel, this always starts from a fresh one-item stack of the given item
        // type, so there is no earlier lore to keep.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        if (lore.length > 0) {
            var lines = Arrays.stream(lore)
                    .map(l -> (Component) Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                    .toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    /**
     * Refuses both pickup and placement, so players can neither take the kit or button stacks nor
     * drop items into the menu. KitIconPickMenu uses it for its own grid too.
     */
    static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer c, int idx, int x, int y) {
            super(c, idx, x, y);
        }
        @Override public boolean mayPickup(Player p) { return false; }
        @Override public boolean mayPlace(ItemStack s) { return false; }
    }
}
