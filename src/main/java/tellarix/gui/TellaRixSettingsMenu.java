package tellarix.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;

/**
 * Gameplay settings GUI: one row item per setting of {@link SettingsCli}, for the global scope
 * ({@code teamName} null, {@code /tellarix settings}) or for one team's bots
 * ({@code /tellarix teamsettings <team>}).
 *
 * <p>Left-click moves a value forward (toggles an on/off setting), right-click moves it back,
 * and shift takes the bigger step. Every change is saved and clears the
 * {@link EffectiveSettings} cache, so bots use the new value at once.
 *
 * <p>Layout (6 rows, 54 slots):
 * <pre>
 * rows 0-4: settings (45 per page)
 * row 5:    [← Prev | · | · | · | Info | · | · | · | Next →]
 * </pre>
 */
public class TellaRixSettingsMenu extends VexMenu {

    private static final int ROWS = 6;
    /**
     * The top five rows hold settings and the bottom row is the footer.
     */
    private static final int GRID_SLOTS = ROWS * 9 - 9;  // 45
    private static final int SLOT_PREV = ROWS * 9 - 9;   // 45
    private static final int SLOT_INFO = ROWS * 9 - 5;   // 49
    private static final int SLOT_NEXT = ROWS * 9 - 1;   // 53
    /** Description lines are wrapped near this many characters, so tooltips stay narrow. */
    private static final int WRAP = 40;

    private final SimpleContainer container = new SimpleContainer(ROWS * 9);
    private final GameplaySettingsScope scope;
    /** The rows as last drawn; a grid click maps to the key shown there. */
    private List<SettingsCli.Entry> entries;
    /**
     * Zero-based. refresh clamps it when the list shrinks.
     */
    private int page = 0;

    public TellaRixSettingsMenu(int containerId, Inventory playerInventory, String teamName) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.scope = teamName == null ? GameplaySettingsScope.global() : GameplaySettingsScope.team(teamName);
        refresh();

        // GUI container slots
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new KitListMenu.LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 161));
        }
    }

    private int totalPages() {
        // Ceiling division with at least one page: 0 entries give 1, 45 give 1, 46 give 2.
        return Math.max(1, (entries.size() + GRID_SLOTS - 1) / GRID_SLOTS);
    }

    /** Reads every value again and redraws the page. */
    private void refresh() {
        // Read anew on each redraw, so values changed by command show at the next refresh.
        entries = SettingsCli.entries(scope);
        // Keeps the page inside the list when the number of settings dropped.
        if (page >= totalPages()) page = totalPages() - 1;
        ItemStack grayFill = KitListMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");

        // Footer
        for (int i = GRID_SLOTS; i < ROWS * 9; i++) {
            // Fills slots 45-53. The info and arrow items are then set over the filler.
            container.setItem(i, grayFill.copy());
        }
        container.setItem(SLOT_INFO, KitListMenu.makeItem(
                Items.PAPER,
                "§fPage §e" + (page + 1) + " §f/ §e" + totalPages(),
                "§7Settings: §f" + scope.scopeLabel(),
                "§eLeft-click§7: next value / toggle",
                "§eRight-click§7: previous value",
                "§eShift-click§7: bigger step"));
        // An arrow shows only where another page exists. Otherwise the slot shows the filler.
        container.setItem(SLOT_PREV, page > 0 ? KitListMenu.makeItem(Items.ARROW, "§f« Previous page") : grayFill.copy());
        container.setItem(SLOT_NEXT, page + 1 < totalPages() ? KitListMenu.makeItem(Items.ARROW, "§fNext page »") : grayFill.copy());

        // Setting rows; unused grid slots stay empty.
        int start = page * GRID_SLOTS;
        for (int i = 0; i < GRID_SLOTS; i++) {
            int idx = start + i;
            // Unused slots hold empty stacks. A click there finds idx past the list and does
            // nothing.
            container.setItem(i, idx < entries.size() ? makeRow(entries.get(idx)) : ItemStack.EMPTY);
        }
    }

    /**
     * One setting: an on/off setting is a lime or red pane, the other kinds have an icon each.
     * The lore holds the value, the description and what a click does.
     */
    private static ItemStack makeRow(SettingsCli.Entry e) {
        // A value counts as on only when it is exactly "on". Anything else shows red.
        boolean on = "on".equals(e.value());
        Item icon = switch (e.kind()) {
            case "BOOL" -> McCompat.pane(on ? DyeColor.LIME : DyeColor.RED);
            case "ENUM" -> Items.COMPASS;
            case "PERCENT" -> Items.EXPERIENCE_BOTTLE;
            case "NUMBER" -> Items.SPECTRAL_ARROW;
            default -> Items.NAME_TAG;
        };
        // Only on/off values are coloured: lime for on and red for off.
        String valueColour = e.kind().equals("BOOL") ? (on ? "§a" : "§c") : "§f";
        List<String> lore = new ArrayList<>();
        lore.add("§7Value: " + valueColour + e.value());
        lore.addAll(wrap(e.description()));
        if (!e.values().isEmpty()) {
            lore.addAll(wrap("Options: " + String.join(", ", e.values())));
        }
        switch (e.kind()) {
            case "BOOL" -> lore.add("§eClick to toggle");
            case "ENUM" -> lore.add("§eLeft-click§7: next §8| §eRight-click§7: previous");
            case "PERCENT", "NUMBER" -> {
                lore.add("§eLeft-click§7: up §8| §eRight-click§7: down");
                lore.add("§8Shift-click for a bigger step");
            }
            // Kinds without a click action are set by command instead.
            default -> lore.add("§8Set with §e/tellarix settings " + e.key() + " <value>");
        }
        return KitListMenu.makeItem(icon, valueColour + "§l" + e.key(), lore.toArray(new String[0]));
    }

    /**
     * Splits text into gray lines of about {@link #WRAP} characters at spaces. A colour reset in
     * the text goes back to gray rather than to the lore's default colour.
     */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.replace("§r", "§7").split(" ")) {
            // A word starts a new line when it would pass WRAP: 35 + 1 + 6 = 42 > 40. A word
            // longer than WRAP stays whole on its own line.
            if (line.length() > 0 && line.length() + 1 + word.length() > WRAP) {
                lines.add("§7" + line);
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // Empty text yields no lines, because the lone empty word leaves the line empty.
        if (line.length() > 0) lines.add("§7" + line);
        return lines;
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // On the first or last page the arrow slot falls through to the default handling.
        if (slotId == SLOT_PREV && page > 0) {
            page--;
            refresh();
            sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_NEXT && page + 1 < totalPages()) {
            page++;
            refresh();
            sendAllDataToRemote();
            return;
        }

        if (slotId >= 0 && slotId < GRID_SLOTS) {
            // Counts from the page shown: page 1, slot 3 is entry 48.
            int idx = page * GRID_SLOTS + slotId;
            if (idx >= entries.size()) return;
            // A team deleted while this menu is open is not brought back by a click: writing a
            // team value would create the team again.
            if (scope.isTeamScope() && !scope.teamExists()) return;
            // Right-click goes back; any other button goes forward.
            String msg = SettingsCli.click(scope, entries.get(idx).key(), button != 1, quickMove);
            // A non-null message is shown as an error and ends the click without saving or
            // redrawing.
            if (msg != null) {
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.literal("§c[TellaRix] §r" + msg));
                }
                return;
            }
            // click itself never saves, so the change is saved and the cache cleared here, as
            // the chat command does.
            if (TellaRix.SERVER != null) scope.persist(TellaRix.SERVER);
            EffectiveSettings.invalidate();
            // The whole page is redrawn: one change can switch others (autotarget, backstab and
            // stun slam).
            refresh();
            sendAllDataToRemote();
            return;
        }
        // Footer and player-inventory clicks; the locked slots prevent item changes.
        vanillaClick(slotId, button, player);
    }

    @Override
    public boolean stillValid(Player player) {
        // Always valid, so no distance or other check closes the menu.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing into or out of the menu.
        return ItemStack.EMPTY;
    }
}
