/*
 * Lists online players as heads and gives the named kit to whichever player's head is clicked. The
 * constructor records the opener and calls refresh, which fills the container and the parallel
 * slotToPlayer array. vexClicked then reads that array by slot index, so the two must stay in
 * step. The list is built once when the menu opens. Unlike PlayerMenuHelper, it keeps bots and
 * spectators. The back arrow returns to the kit list in GIVE mode at returnPage.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.world.item.component.ResolvableProfile;

import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.kit.KitManager;

/**
 * 9x6 chest GUI that lists all online players as clickable player heads.
 * Clicking a head gives the selected kit to that player.
 *
 * Layout:
 *   slots  0–44 : player heads (fills in order, gray filler after)
 *   slots 45–53 : gray pane filler
 *   back button : slot 49 — returns to KitListMenu in GIVE mode
 */
public class PlayerSelectMenu extends VexMenu {

    private static final int ROWS         = 6;
    /**
     * Slot 49 lies in the bottom filler row, outside the head range 0–44, so it never holds a
     * player.
     */
    private static final int SLOT_BACK    = 5 * 9 + 4; // 49
    /**
     * Caps the list at 45 heads. With 50 players online, the last five in sort order are not
     * shown.
     */
    private static final int PLAYER_SLOTS = 5 * 9;     // 45 slots for heads (rows 0-4)

    private final SimpleContainer container = new SimpleContainer(ROWS * 9);
    private final MinecraftServer server;
    private final String kitName;
    private final int returnPage;
    private final ServerPlayer opener;

    // Maps slot index to the player whose head is displayed there.
    // Null means the slot is empty (padding).
    private final ServerPlayer[] slotToPlayer = new ServerPlayer[ROWS * 9];

    public PlayerSelectMenu(int containerId, Inventory playerInventory,
                            MinecraftServer server, String kitName) {
        // Defaults returnPage to 0, so the back arrow leads to the first page of the kit list.
        this(containerId, playerInventory, server, kitName, 0);
    }

    public PlayerSelectMenu(int containerId, Inventory playerInventory,
                            MinecraftServer server, String kitName, int returnPage) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server      = server;
        this.kitName     = kitName;
        this.returnPage  = returnPage;
        // The cast assumes the menu is built on the server; a non-server Player here would throw
        // ClassCastException.
        this.opener      = (ServerPlayer) playerInventory.player;
        // Must run after opener is set, because refresh places the opener in slot 0.
        refresh();

        // Rows 0-5 — all display-only for this menu
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Container slots 0–53 become menu slots 0–53, so the slotId in vexClicked indexes
                // slotToPlayer directly.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9,
                        8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory (rows 1-3)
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

    // -------------------------------------------------------------------------
    // Refresh — rebuilds player heads from the current online list
    // -------------------------------------------------------------------------

    private void refresh() {
        // The opener is placed first at slot 0; everyone else follows,
        // sorted alphabetically by name.
        List<ServerPlayer> sorted = new ArrayList<>();
        sorted.add(opener);
        // The UUID filter drops only the opener. The others sort in case-sensitive String order,
        // so uppercase names come before lowercase ones.
        server.getPlayerList().getPlayers().stream()
                .filter(p -> !p.getUUID().equals(opener.getUUID()))
                .sorted(Comparator.comparing(p -> p.getName().getString()))
                .forEach(sorted::add);

        ItemStack filler = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");

        // Each head slot is written in both arrays at once: either a player with their head, or
        // null with a gray pane. This keeps filler clicks from resolving to a player.
        for (int i = 0; i < PLAYER_SLOTS; i++) {
            if (i < sorted.size()) {
                ServerPlayer p = sorted.get(i);
                slotToPlayer[i] = p;
                container.setItem(i, makeHead(p));
            } else {
                slotToPlayer[i] = null;
                container.setItem(i, filler.copy());
            }
        }

        // Bottom row filler
        for (int i = PLAYER_SLOTS; i < ROWS * 9; i++) container.setItem(i, filler.copy());

        // Back button
        container.setItem(SLOT_BACK,
                KitListMenu.makeItem(Items.ARROW, "§f« Back to Kits",
                        "§7Return to the kit list."));
    }

    private ItemStack makeHead(ServerPlayer player) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // Set the resolved profile so the client shows the player's own skin
        head.set(DataComponents.PROFILE,
                ResolvableProfile.createResolved(player.getGameProfile()));
        // Custom names render italic by default; the style with italic set to false turns that
        // off.
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal("§a§l" + player.getName().getString())
                        .setStyle(Style.EMPTY.withItalic(false)));
        // The lore names the kit, so the viewer sees what a click will give.
        head.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Click to give §e" + kitName)
                        .setStyle(Style.EMPTY.withItalic(false)))));
        return head;
    }

    // -------------------------------------------------------------------------
    // Click handling
    // -------------------------------------------------------------------------

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Clicks from a player that is not a ServerPlayer are dropped entirely.
        if (!(player instanceof ServerPlayer sp)) return;

        if (slotId == SLOT_BACK) {
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new KitListMenu(id, inv, server, KitListMenu.Mode.GIVE, returnPage),
                    Component.literal("Give a Kit")));
            return;
        }

        // Negative ids and every slot from 45 upward return without vanilla handling. That
        // includes the viewer's own inventory slots 54–89.
        if (slotId < 0 || slotId >= PLAYER_SLOTS) return;

        // The target is the player captured when the menu opened, not a fresh lookup.
        ServerPlayer target = slotToPlayer[slotId];
        if (target == null) return; // empty filler slot

        // A false result is reported to the opener as the kit not being found. The target is
        // messaged only when give succeeds.
        boolean ok = KitManager.give(server, target, kitName);
        // The menu closes whether or not give succeeded.
        player.closeContainer();
        sp.sendSystemMessage(ok
                ? Component.literal("§a[TellaRix] Gave kit §e" + kitName + " §ato §f"
                        + target.getName().getString() + "§a.")
                : Component.literal("§c[TellaRix] Kit §e" + kitName + " §cnot found."));
        if (ok) {
            target.sendSystemMessage(Component.literal(
                    "§6[TellaRix] §fYou have been given kit §e" + kitName + "§f."));
        }
        // Only head clicks that had a target reach vanillaClick, and they reach it after the
        // container is closed.
        vanillaClick(slotId, button, player);
    }

    /**
     * Always true, so the validity check never closes this menu.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
