/*
 * Shows a two-stage confirmation for deleting one team in a 9×3 chest menu. refresh fills all 27
 * container slots with gray filler and then draws the centre, cancel and confirm items for the
 * current stage. vexClicked moves from stage 1 to stage 2 on the confirm slot. On a second confirm
 * it deletes the team, saves the settings and tells the player the outcome. Cancel in either stage
 * just closes the menu.
 */
package tellarix.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Team deletion requires two separate confirmations, as kit deletion does. Slot 15 advances the
 * stage and slot 11 cancels. Opened from the delete button of {@link TeamTargetsMenu}.
 */
public class TeamDeleteConfirmMenu extends VexMenu {

    /**
     * Indices into the 27-slot container, so all three sit in the middle row: 11 is 9 + 2 (column
     * 2), 13 is column 4 and 15 is column 6.
     */
    private static final int SLOT_LEFT  = 11; // cancel
    private static final int SLOT_CENTER = 13; // label / stage indicator
    private static final int SLOT_RIGHT = 15; // confirm

    // 3 rows
    private final SimpleContainer container = new SimpleContainer(3 * 9);

    /**
     * Only the name is kept, and the team is looked up again on each stage-1 draw and on deletion.
     */
    private final String teamName;
    /** False means stage 1 and true means the final confirmation. */
    private boolean finalStep = false;

    public TeamDeleteConfirmMenu(int containerId, Inventory playerInventory, String teamName) {
        super(MenuType.GENERIC_9x3, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.teamName = teamName;

        // The container is filled before any slot is attached, so the slots show the stage-1 items
        // from the start.
        refresh();

        // 3 fake decor rows
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container slots are added first and take menu ids 0–26, so the ids 11 and 15
                // checked in vexClicked are container slots; the player inventory then takes 27–53
                // and the hotbar 54–62.
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory rows 1-3
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 0–8 are the hotbar, so rows start at 9; row 0, column 0 maps
                // to index 9.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        // Player hotbar
        for (int col = 0; col < 9; col++) {
            // The y of 142 sits 4 pixels below the last inventory row (84 + 3 × 18 = 138).
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    private void refresh() {
        ItemStack filler = KitListMenu.makeItem(
                McCompat.pane(DyeColor.GRAY), " ");
        // Each slot gets its own copy, so no two slots share one stack.
        for (int i = 0; i < 27; i++) container.setItem(i, filler.copy());

        if (!finalStep) {
            // Stage 1 — show the roster + choices
            TeamManager.BotTeam team = TeamManager.get(teamName);
            // A team that no longer exists shows a roster of 0 bots and 0 players instead of
            // failing.
            int bots = team != null ? team.getBotNames().size() : 0;
            int players = team != null ? team.getPlayerNames().size() : 0;
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.NAME_TAG,
                    "\u00a7e\u00a7l" + teamName,
                    "\u00a77Roster: \u00a7a" + bots + " \u00a77bot(s), \u00a7b" + players + " \u00a77player(s)"));

            container.setItem(SLOT_LEFT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),
                    "\u00a7aCancel", "\u00a77Keep this team."));

            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),
                    "\u00a7cDelete", "\u00a77Are you sure you want to",
                    "\u00a77delete team \u00a7e" + teamName + "\u00a77?"));
        } else {
            // Stage 2 — final confirmation
            container.setItem(SLOT_CENTER, KitListMenu.makeItem(
                    Items.BARRIER,
                    "\u00a7c\u00a7l\u26a0 Cannot be undone!",
                    "\u00a74Deleting: \u00a7e" + teamName,
                    "\u00a77Its bots go back to the global settings."));

            container.setItem(SLOT_LEFT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.LIME),
                    "\u00a7aNo, go back", "\u00a77Team will not be deleted."));

            container.setItem(SLOT_RIGHT, KitListMenu.makeItem(
                    McCompat.pane(DyeColor.RED),
                    "\u00a7c\u00a7lYes, delete forever!", "\u00a74This cannot be undone!"));
        }
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        if (!finalStep) {
            if (slotId == SLOT_RIGHT) {
                // The stage is switched before refresh so the redraw shows stage 2, and
                // sendAllDataToRemote pushes the new items to the client.
                finalStep = true;
                refresh();
                sendAllDataToRemote();
            } else if (slotId == SLOT_LEFT) {
                player.closeContainer();
            }
        } else {
            if (slotId == SLOT_RIGHT) {
                boolean deleted = TeamManager.delete(teamName);
                // Saving happens only when a team was actually removed and the server reference is
                // set.
                if (deleted && TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
                player.closeContainer();
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.literal(deleted
                            ? "\u00a7a[TellaRix] Team '\u00a7e" + teamName + "\u00a7a' has been deleted."
                            : "\u00a7c[TellaRix] No team named '\u00a7e" + teamName + "\u00a7c'."));
                }
            } else if (slotId == SLOT_LEFT) {
                player.closeContainer();
            }
        }
        // Every click, handled or not, is also passed on here, even after the menu was closed
        // above.
        vanillaClick(slotId, button, player);
    }

    @Override
    public boolean stillValid(Player player) { return true; }
    @Override
    public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
