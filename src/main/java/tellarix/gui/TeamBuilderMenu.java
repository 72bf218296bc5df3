/*
 * Builds a six-row chest menu where an operator picks which online bots and which non-bot players
 * belong to one named team, writing each toggle straight into TeamManager. The constructor seeds
 * the two selection sets from the saved team, draws everything through rebuildGrid, and wires 54
 * locked chest slots followed by the player inventory. broadcastChanges re-reads the online bots
 * and humans on every second call and redraws when either list changed. vexClicked routes clicks
 * by slot id, and the selection sets, page counters and online lists are the shared state every
 * redraw reads.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import net.minecraft.world.item.component.ResolvableProfile;

import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.compat.VexMenu;
import tellarix.team.TeamManager;

/**
 * Full-screen team builder for bots and real players.
 * <ul>
 *   <li>Bot and online human lists are refreshed while the menu is open.</li>
 *   <li>Btn 52 → {@link TeamManager#setTeamPlayers} + bots + persist, then close.</li>
 *   <li>Bot/human toggles and select all / deselect all write the roster immediately.</li>
 *   <li>Btn 50 → persist + {@link TeamTargetsMenu}; btn 53 → per-team {@link TellaRixSettingsMenu}.</li>
 * </ul>
 */
public final class TeamBuilderMenu extends VexMenu {

    // ── Layout (6 rows / 54 slots) ────────────────────────────────────────────
    //  Row 0 (0–8):   bot head grid (0–32 = 33 bots); 36–44 = real players (9/page)
    //  Row 1 (9–17):  bot grid
    //  Row 2 (18–26): bot grid
    //  Row 3 (27–35): bot grid up to 32 — slots 33 (prev) / 35 (next) = human player paging
    //  Row 4 (36–44): real player heads — click to add/remove on roster
    //  Row 5 (45–53): 45=select all  46=deselect all  47/48=bot page prev/next  49=count
    //                 50=targets  52=save team  53=settings

    private static final int ROWS          = 6;
    private static final int SIZE          = 54;
    /**
     * These constants are container indices and are compared directly against the slotId passed to
     * vexClicked, which is valid because the chest slots are added first and occupy ids 0–53.
     */
    private static final int SLOT_SELECT_ALL   = 45;
    private static final int SLOT_DESELECT_ALL = 46;
    private static final int SLOT_COUNT        = 49;
    private static final int SLOT_TARGETS      = 50;
    private static final int SLOT_SAVE         = 52;
    private static final int SLOT_SETTINGS      = 53;
    private static final int SLOT_BOT_PREV      = 47;
    private static final int SLOT_BOT_NEXT      = 48;

    /** Row 4: human player toggle grid. */
    private static final int SLOT_HUMAN_ROW = 36;
    private static final int SLOT_HUMAN_PREV = 33;
    private static final int SLOT_HUMAN_NEXT = 35;
    /**
     * Using the human "prev" slot as the bot page size makes the bot grid fill slots 0–32 exactly,
     * so a full bot page stops just before slot 33.
     */
    private static final int BOT_GRID_MEMBERS = SLOT_HUMAN_PREV;

    /**
     * Both page indices are zero-based, and rebuildGrid clamps each one down when its list has
     * shrunk.
     */
    private int botPage = 0;
    private int humanPage = 0;
    /**
     * Holds display items only; LockedSlot blocks pickup and placement, so clicks are interpreted
     * by slot id rather than by moving items.
     */
    private final SimpleContainer container = new SimpleContainer(SIZE);

    private final MinecraftServer server;
    /**
     * Key for every TeamManager lookup here, and also the team a bot must belong to, or have no
     * team at all, to be listed.
     */
    private final String teamName;
    /** When true, attack-target and per-team settings buttons are replaced by command hints. */
    private final boolean membersOnly;

    /** Bot names currently selected for this team (player roster names use {@link #selectedHumans}). */
    private final Set<String> selectedBots = new LinkedHashSet<>();
    /**
     * Human names are matched case-insensitively through the helper methods below; insertion order
     * is the order later handed to setTeamPlayers.
     */
    private final Set<String> selectedHumans = new LinkedHashSet<>();

    /** Snapshot of online bots this UI session (alphabetical); refreshed on server ticks. */
    private List<String> botList;
    /** Non-bot online players — snapshot this UI session; refreshed on server ticks. */
    private List<PlayerMenuHelper.HumanEntry> humanList = new ArrayList<>();
    /**
     * Counts broadcastChanges calls so the list refresh runs only on every second call.
     */
    private int refreshTick = 0;

    public TeamBuilderMenu(int containerId, Inventory playerInventory, MinecraftServer server, String teamName) {
        // Delegates with membersOnly false, so the targets and settings buttons are live.
        this(containerId, playerInventory, server, teamName, false);
    }

    public TeamBuilderMenu(
            int containerId, Inventory playerInventory,
            MinecraftServer server, String teamName, boolean membersOnly
    ) {
        // GENERIC_9x6 matches ROWS and SIZE, giving the 54 chest slots added below.
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.teamName = teamName;
        this.membersOnly = membersOnly;

        // Pre-select current team membership
        TeamManager.BotTeam existing = TeamManager.get(teamName);
        // With no saved team both selection sets start empty.
        if (existing != null) {
            selectedBots.addAll(existing.getBotNames());
            for (String pname : existing.getPlayerNames()) {
                // Goes through addHumanSelected so names differing only in case are stored once.
                addHumanSelected(pname);
            }
        }

        // Both lists must exist before rebuildGrid and the refresh methods run, since all of them
        // read botList and humanList.
        botList = currentBotList();
        humanList = PlayerMenuHelper.onlineHumans(server, teamName);

        // Full background fill
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        // Filling every slot first leaves slots that nothing else sets, such as 34 and 51, showing
        // a gray pane.
        for (int i = 0; i < SIZE; i++) container.setItem(i, filler.copy());

        // Draws the bot grid and its paging arrows, then the human row and its paging arrows.
        rebuildGrid();

        // Count slot
        refreshCountSlot();

        // Select/Deselect all
        refreshSelectAllSlots();

        // Save button (lime pane)
        container.setItem(SLOT_SAVE, makeItem(McCompat.pane(DyeColor.LIME), membersOnly ? "§a✔ Save roster" : "§a✔ Save Team",
                membersOnly ? "§7Save bots + human players for §e" + teamName + "§7." : "§7Save and assign selected bots", membersOnly ? "" : "§7to team §e" + teamName + "§7."));

        // Options row: attack targets + per-team settings (command hints only in members-only mode)
        if (membersOnly) {
            // In members-only mode vexClicked does not intercept these two slots, so clicking the
            // paper falls through to vanillaClick and only the lore hint matters.
            container.setItem(SLOT_TARGETS, makeItem(Items.PAPER,
                    "§7Attack targets", "§8/tellarix teamtargets " + teamName));
            container.setItem(SLOT_SETTINGS, makeItem(Items.PAPER,
                    "§7Gameplay settings", "§8/tellarix teamsettings " + teamName));
        } else {
            container.setItem(SLOT_TARGETS, makeItem(Items.IRON_SWORD,
                    "§cAttack Targets →", "§7Who this team fights (modes, grid).", "§8§e/tellarix teamtargets " + teamName));
            container.setItem(SLOT_SETTINGS, makeItem(Items.COMPASS,
                    "§eGameplay Settings →", "§7Same options as §e/tellarix settings", "§7but only for bots in §e" + teamName + "§7."));
        }

        // Wire 54 chest slots, then player inventory (27) + hotbar (9) at 54–89
        for (int row = 0; row < ROWS; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new LockedSlot(container, col + row * 9, 8 + col * 18, 18 + row * 18));

        // Main inventory indices 9–35 go below the chest; the hotbar, indices 0–8, follows in its
        // own row.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 138 + row * 18));

        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 196));
    }

    // ── Periodic refresh ──────────────────────────────────────────────────────

    @Override
    public void broadcastChanges() {
        // The superclass sync runs on every call; only the roster refresh below is throttled.
        super.broadcastChanges();
        // refreshTick goes 1, then 2, and on 2 it resets to 0 and the refresh runs, so the lists
        // are re-read on every other call.
        if (++refreshTick < 2) return;
        refreshTick = 0;

        List<String> freshBots = currentBotList();
        // List equality depends on order, but currentBotList sorts its names, so only a change in
        // membership marks the list as changed.
        boolean botsChanged = !freshBots.equals(botList);
        botList = freshBots;

        List<PlayerMenuHelper.HumanEntry> freshHumans = PlayerMenuHelper.onlineHumans(server, teamName);
        boolean humansChanged = !freshHumans.equals(humanList);
        humanList = freshHumans;

        if (botsChanged || humansChanged) {
            // Clamps before redrawing so a shrunken list cannot leave the menu on a page that no
            // longer exists.
            if (botPage > maxBotPage()) botPage = maxBotPage();
            rebuildGrid();
            refreshSelectAllSlots();
        }
        // Pruning, the count label and the client sync run on each refresh even when neither list
        // changed.
        pruneSelectedFromStaleRoster();
        refreshCountSlot();
        sendAllDataToRemote();
    }

    private void pruneSelectedFromStaleRoster() {
        TeamManager.BotTeam roster = TeamManager.get(teamName);
        if (roster == null) return;
        // A selected bot is dropped only when the saved team no longer lists it and it is also
        // absent from the current online list; with no saved team nothing is pruned.
        selectedBots.removeIf(n -> !roster.getBotNames().contains(n) && !botList.contains(n));
    }

    private int botPageSize() {
        // Fixed at 33 bots per page, the slots 0–32 above the human paging arrows.
        return BOT_GRID_MEMBERS;
    }

    private int maxBotPage() {
        int ps = botPageSize();
        // An empty list gives 0, so page 0 is always a valid page.
        if (botList.isEmpty() || ps <= 0) return 0;
        // Pages are zero-based. With 33 per page, 33 bots give (32)/33 = 0, one page; 34 bots give
        // 33/33 = 1, two pages.
        return (botList.size() - 1) / ps;
    }

    private List<String> currentBotList() {
        // Keeps online players that PlayerMenuHelper does not count as real, dropping any bot
        // already assigned to another team; sorting by name keeps page contents stable between
        // refreshes.
        return server.getPlayerList().getPlayers().stream()
                .filter(p -> !PlayerMenuHelper.isRealPlayer(p))
                .filter(p -> {
                    TeamManager.BotTeam assignedTeam = TeamManager.getTeamForBot(p.getName().getString());
                    return assignedTeam == null || assignedTeam.getName().equals(teamName);
                })
                .map(p -> p.getName().getString())
                .sorted()
                .collect(Collectors.toList());
    }

    // ── Grid rendering ────────────────────────────────────────────────────────

    private void rebuildGrid() {
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        int ps = botPageSize();
        // Clears slots 0–32 first so heads left over from a fuller page do not linger on a shorter
        // one.
        for (int i = 0; i < ps; i++) container.setItem(i, filler.copy());

        if (botList.isEmpty()) {
            botPage = 0;
            // Slot 4 is the middle of the top row.
            container.setItem(4, makeItem(Items.BARRIER,
                    "§cNo bots spawned yet", "§7Use §e/tellarix spawn <name>", "§7to spawn bots, then reopen", "§7this menu to assign them."));
        } else {
            // Clamps in case the list shrank since botPage was last set.
            if (botPage > maxBotPage()) botPage = maxBotPage();
            int offset = botPage * ps;
            // On the last page only the remainder is drawn. For example, 40 bots on page 1 give
            // offset 33 and shown = min(33, 7) = 7.
            int shown = Math.min(ps, botList.size() - offset);
            for (int i = 0; i < shown; i++)
                container.setItem(i, makeBotHead(botList.get(offset + i)));
        }
        refreshPaginationSlots(filler);

        int maxHumanPage = maxHumanPage();
        if (humanPage > maxHumanPage) humanPage = maxHumanPage;
        // Humans page nine per row. With 20 humans maxHumanPage gives 19/9 = 2, so there are three
        // pages; page 2 starts at offset 18 and shows two heads, with the other seven slots
        // filled.
        int hOffset = humanPage * 9;
        for (int j = 0; j < 9; j++) {
            int slot = SLOT_HUMAN_ROW + j;
            int hidx = hOffset + j;
            if (hidx < humanList.size()) {
                container.setItem(slot, makeHumanHead(humanList.get(hidx)));
            } else if (j == 4 && humanList.isEmpty()) {
                container.setItem(slot, makeItem(Items.PLAYER_HEAD,
                        "§8No guests online", "§7LAN / Essential friends appear here", "§7when they join your world."));
            } else {
                container.setItem(slot, filler.copy());
            }
        }
        refreshHumanPaginationSlots(filler);
    }

    private int maxHumanPage() {
        if (humanList.isEmpty()) return 0;
        return (humanList.size() - 1) / 9;
    }

    private void refreshHumanPaginationSlots(ItemStack filler) {
        // With a single page both arrows become filler; otherwise each arrow is a spectral arrow
        // when it can move and a gray pane at the end, and both carry the one-based page line.
        if (maxHumanPage() <= 0) {
            container.setItem(SLOT_HUMAN_PREV, filler.copy());
            container.setItem(SLOT_HUMAN_NEXT, filler.copy());
            return;
        }
        int pages = maxHumanPage() + 1;
        String pageLine = "§7Players page §f" + (humanPage + 1) + "§7/§f" + pages;
        if (humanPage > 0) {
            container.setItem(SLOT_HUMAN_PREV, makeItem(Items.SPECTRAL_ARROW,
                    "§e◀ Prev players", pageLine));
        } else {
            container.setItem(SLOT_HUMAN_PREV, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8◀ First page", pageLine));
        }
        if (humanPage < maxHumanPage()) {
            container.setItem(SLOT_HUMAN_NEXT, makeItem(Items.SPECTRAL_ARROW,
                    "§eNext players ▶", pageLine));
        } else {
            container.setItem(SLOT_HUMAN_NEXT, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8Last page ▶", pageLine));
        }
    }

    private void refreshPaginationSlots(ItemStack filler) {
        // Mirrors the human arrows for the bot grid, adding a lore line with the page size on any
        // arrow that can move.
        if (maxBotPage() <= 0) {
            container.setItem(SLOT_BOT_PREV, filler.copy());
            container.setItem(SLOT_BOT_NEXT, filler.copy());
            return;
        }
        int pages = maxBotPage() + 1;
        String pageLine = "§7Bots page §f" + (botPage + 1) + "§7/§f" + pages;
        if (botPage > 0) {
            container.setItem(SLOT_BOT_PREV, makeItem(Items.SPECTRAL_ARROW,
                    "§e◀ Previous bots", pageLine,
                    "§8Click for previous " + botPageSize() + " bots"));
        } else {
            container.setItem(SLOT_BOT_PREV, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8◀ First page", pageLine));
        }
        if (botPage < maxBotPage()) {
            container.setItem(SLOT_BOT_NEXT, makeItem(Items.SPECTRAL_ARROW,
                    "§eNext bots ▶", pageLine,
                    "§8Click for next " + botPageSize() + " bots"));
        } else {
            container.setItem(SLOT_BOT_NEXT, makeItem(McCompat.pane(DyeColor.GRAY),
                    "§8Last page ▶", pageLine));
        }
    }

    // ── Click handling ────────────────────────────────────────────────────────

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // Both rosters are committed before persisting, and the chat summary reads the team back
        // from TeamManager, so it reports what was stored rather than the local sets.
        if (slotId == SLOT_SAVE) {
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                TeamManager.BotTeam saved = TeamManager.get(teamName);
                // Saved human names are joined with a formatted comma; an empty or missing list
                // shows "(none)".
                String humans = saved != null && !saved.getPlayerNames().isEmpty()
                        ? "§f" + String.join("§7, §f", saved.getPlayerNames())
                        : "§8(none)";
                sp.sendSystemMessage(Component.literal("§a[TellaRix] Team §e" + teamName
                        + " §asaved — §7bots: §f" + (saved != null ? saved.getBotNames().size() : 0)
                        + "§7, humans: " + humans
                        + "§7. §8(Use §e/tellarix teamjoin§8 to add yourself; deselect here to remove.)"));
                sp.closeContainer();
            }
            return;
        }

        // Commits and persists before opening the targets menu so that menu reads the updated
        // roster; opening it replaces this menu for the player.
        if (!membersOnly && slotId == SLOT_TARGETS) {
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new TeamTargetsMenu(id, inv, server, teamName),
                        Component.literal("Team targets: " + teamName)));
            }
            return;
        }

        // Same commit-then-open order as the targets button, leading to the per-team settings
        // menu.
        if (!membersOnly && slotId == SLOT_SETTINGS) {
            commitBotRoster();
            commitHumanRoster();
            if (TellaRix.SERVER != null) SettingsPersistence.save(TellaRix.SERVER);
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new TellaRixSettingsMenu(id, inv, teamName),
                        Component.literal("Team settings: " + teamName)));
            }
            return;
        }

        // Every listed bot is added, and every listed human except those shown as on another team,
        // since such players cannot join this team from here.
        if (slotId == SLOT_SELECT_ALL) {
            selectedBots.addAll(botList);
            for (PlayerMenuHelper.HumanEntry e : humanList) {
                if (e.state() != PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
                    addHumanSelected(e.name());
                }
            }
            commitBotRoster();
            commitHumanRoster();
            refreshBotAndHumanVisuals();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_DESELECT_ALL) {
            // Clearing both sets and committing empty rosters makes commitHumanRoster remove every
            // previously saved player name.
            selectedBots.clear();
            selectedHumans.clear();
            commitBotRoster();
            commitHumanRoster();
            refreshBotAndHumanVisuals();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }
        // The page guards make the arrow buttons do nothing at the ends. Such a click falls
        // through to vanillaClick.
        if (slotId == SLOT_BOT_PREV && botPage > 0) {
            botPage--;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_BOT_NEXT && botPage < maxBotPage()) {
            botPage++;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }

        // A grid click maps to a list index by page offset; for example, page 1, slot 5 gives 33 +
        // 5 = 38. Clicks on filler slots past the list end are swallowed by the return below and
        // never reach vanillaClick.
        int ps = botPageSize();
        int offset = botPage * ps;
        if (slotId >= 0 && slotId < ps) {
            int idx = offset + slotId;
            if (idx < botList.size()) {
                String name = botList.get(idx);
                if (selectedBots.contains(name)) selectedBots.remove(name);
                else selectedBots.add(name);
                commitBotRoster();
                // Only the clicked head is redrawn, since makeBotHead reads the selection and
                // saved team for that single name.
                container.setItem(slotId, makeBotHead(name));
                refreshCountSlot();
                refreshSelectAllSlots();
                sendAllDataToRemote();
            }
            return;
        }
        // Human paging arrows sit in row 3 and, like the bot arrows, act only while a further page
        // exists.
        if (slotId == SLOT_HUMAN_PREV && humanPage > 0) {
            humanPage--;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }
        if (slotId == SLOT_HUMAN_NEXT && humanPage < maxHumanPage()) {
            humanPage++;
            rebuildGrid();
            refreshCountSlot();
            refreshSelectAllSlots();
            sendAllDataToRemote();
            return;
        }
        if (slotId >= SLOT_HUMAN_ROW && slotId <= 44) {
            // The index is the page offset plus the column, so page 1, slot 38 gives 9 + 2 = 11.
            int idx = humanPage * 9 + (slotId - SLOT_HUMAN_ROW);
            if (idx >= 0 && idx < humanList.size()) {
                PlayerMenuHelper.HumanEntry entry = humanList.get(idx);
                // Players already on another team are refused with a chat message naming that
                // team, or "?" when TeamManager finds none.
                if (entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
                    if (player instanceof ServerPlayer sp) {
                        TeamManager.BotTeam other = TeamManager.getTeamForMember(entry.name());
                        sp.sendSystemMessage(Component.literal("§c[TellaRix] §e" + entry.name()
                                + " §cis on team §e" + (other != null ? other.getName() : "?")
                                + "§c — remove them there first."));
                    }
                    return;
                }
                String hname = entry.name();
                // The toggle is case-insensitive, so a stored name with different casing counts as
                // selected and is removed.
                if (containsHumanSelected(hname)) removeHumanSelected(hname);
                else addHumanSelected(hname);
                commitHumanRoster();
                // Redraws from the entry fetched before commitHumanRoster re-read humanList, so
                // the state label comes from that earlier entry.
                container.setItem(slotId, makeHumanHead(entry));
                refreshCountSlot();
                refreshSelectAllSlots();
                sendAllDataToRemote();
            }
            return;
        }

        vanillaClick(slotId, button, player);
    }

    // ── Roster persistence & visuals ──────────────────────────────────────────

    /** Persists bot roster assignments for this team. */
    private void commitBotRoster() {
        // Passes the live selection set; whatever TeamManager stores becomes the saved bot roster
        // read by makeBotHead and the save message.
        TeamManager.setTeamBots(teamName, selectedBots);
    }

    /**
     * Persists human roster for this team only.
     * <ul>
     *   <li>Replaces {@link #selectedHumans} with resolved names, then refreshes {@link #humanList}.</li>
     *   <li>Removes roster entries for players who were deselected this session.</li>
     * </ul>
     */
    private void commitHumanRoster() {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        // Snapshot of the saved player names taken before they are overwritten, used below to find
        // names that were deselected.
        Set<String> previous = team != null ? new LinkedHashSet<>(team.getPlayerNames()) : Set.of();

        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        for (String name : selectedHumans) {
            if (name == null || name.isBlank()) continue;
            // When a live non-bot player resolves for the name, that player's own name is stored;
            // otherwise the name is kept with surrounding whitespace stripped. Null and blank
            // entries are dropped.
            ServerPlayer live = BotManager.resolveNonBotPlayerByName(server, name);
            normalized.add(live != null ? live.getName().getString() : name.strip());
        }
        selectedHumans.clear();
        selectedHumans.addAll(normalized);

        TeamManager.setTeamPlayers(teamName, selectedHumans);

        // Any earlier roster name no longer selected, compared case-insensitively, is removed from
        // the team explicitly.
        for (String old : previous) {
            if (!containsHumanSelected(old)) {
                TeamManager.removePlayerFromTeam(teamName, old);
            }
        }
        // Re-read online humans so the GUI matches the saved roster.
        humanList = PlayerMenuHelper.onlineHumans(server, teamName);
    }

    private void refreshBotAndHumanVisuals() {
        // Redraws the heads on the current pages from the existing lists without the barrier or
        // no-guests placeholders that rebuildGrid adds; select all and deselect all use it because
        // only selection marks change.
        ItemStack filler = makeItem(McCompat.pane(DyeColor.GRAY), " ");
        int ps = botPageSize();
        int offset = botPage * ps;
        for (int i = 0; i < ps; i++) {
            if (offset + i < botList.size()) {
                container.setItem(i, makeBotHead(botList.get(offset + i)));
            } else {
                container.setItem(i, filler.copy());
            }
        }
        refreshPaginationSlots(filler);

        int hOffset = humanPage * 9;
        for (int j = 0; j < 9; j++) {
            int hidx = hOffset + j;
            int slot = SLOT_HUMAN_ROW + j;
            if (hidx < humanList.size()) {
                container.setItem(slot, makeHumanHead(humanList.get(hidx)));
            } else {
                container.setItem(slot, filler.copy());
            }
        }
        refreshHumanPaginationSlots(filler);
    }

    private boolean containsHumanSelected(String name) {
        // Case-insensitive membership test over the selected human names, skipping null entries.
        for (String s : selectedHumans) {
            if (s != null && s.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private void addHumanSelected(String name) {
        // Removing first means a name differing only in case replaces the old spelling and moves
        // to the end of insertion order.
        removeHumanSelected(name);
        selectedHumans.add(name);
    }

    private void removeHumanSelected(String name) {
        // Drops every stored spelling of the name, ignoring case.
        selectedHumans.removeIf(s -> s != null && s.equalsIgnoreCase(name));
    }

    /**
     * Always valid, so the menu never closes on its own because of distance or state.
     */
    @Override public boolean stillValid(Player player)                   { return true; }
    /**
     * Shift-click moves nothing, keeping the locked chest slots and the player inventory apart.
     */
    @Override public ItemStack quickMoveStack(Player player, int i)     { return ItemStack.EMPTY; }

    // ── Item builders ─────────────────────────────────────────────────────────

    private ItemStack makeHumanHead(PlayerMenuHelper.HumanEntry entry) {
        String playerName = entry.name();
        boolean isSelected = containsHumanSelected(playerName);
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);

        // The skin is applied only when the name resolves to an online non-bot player; otherwise
        // the head keeps the default look.
        ServerPlayer sp = BotManager.resolveNonBotPlayerByName(server, playerName);
        if (sp != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(sp.getGameProfile()));
        }

        // The colour prefix is dark gray for another team's player, aqua when selected, and gray
        // otherwise.
        String prefix = switch (entry.state()) {
            case ON_OTHER_TEAM -> "§8";
            case ON_THIS_TEAM, AVAILABLE -> isSelected ? "§b" : "§7";
        };
        String suffix = isSelected ? " §b✔" : entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM
                ? " §8(other team)" : "";
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal(prefix + playerName + suffix).setStyle(Style.EMPTY.withItalic(false)));

        List<Component> lore = new ArrayList<>();
        if (entry.state() == PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM) {
            TeamManager.BotTeam other = TeamManager.getTeamForMember(playerName);
            lore.add(Component.literal("§8On team §e" + (other != null ? other.getName() : "?"))
                    .setStyle(Style.EMPTY.withItalic(false)));
            lore.add(Component.literal("§8Cannot add here").setStyle(Style.EMPTY.withItalic(false)));
        } else if (isSelected) {
            lore.add(Component.literal("§b✔ On team roster").setStyle(Style.EMPTY.withItalic(false)));
            lore.add(Component.literal("§8Click to remove").setStyle(Style.EMPTY.withItalic(false)));
        } else {
            lore.add(Component.literal("§8Click to add to team").setStyle(Style.EMPTY.withItalic(false)));
        }
        lore.add(Component.literal("§8Real player (LAN guest OK)").setStyle(Style.EMPTY.withItalic(false)));
        head.set(DataComponents.LORE, new ItemLore(lore));
        return head;
    }

    private ItemStack makeBotHead(String botName) {
        boolean isSelected = selectedBots.contains(botName);
        // isSaved separates bots stored on the team from bots that are only selected locally,
        // which chooses between the two lore lines below.
        TeamManager.BotTeam savedTeam = TeamManager.get(teamName);
        boolean isSaved = savedTeam != null && savedTeam.getBotNames().contains(botName);
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);

        // The skin comes from the tracked bot's profile when it resolves.
        ServerPlayer botPlayer = BotManager.resolveTrackedBotPlayer(server, botName);
        if (botPlayer != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(botPlayer.getGameProfile()));
        }

        String displayName = isSelected ? "§a" + botName + " §a✔" : "§7" + botName;
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal(displayName).setStyle(Style.EMPTY.withItalic(false)));

        List<Component> lore = new ArrayList<>();
        if (isSelected) {
            lore.add(Component.literal(isSaved ? "§a✔ In this team" : "§e✔ Selected (unsaved)")
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else {
            lore.add(Component.literal("§8Click to add to team").setStyle(Style.EMPTY.withItalic(false)));
        }
        head.set(DataComponents.LORE, new ItemLore(lore));
        return head;
    }

    private void refreshSelectAllSlots() {
        // allBots is false with no bots listed, so the button never shows lime then; allHumans is
        // true when no humans are listed or when every addable one is selected. The result only
        // picks lime over green.
        boolean allBots = !botList.isEmpty() && selectedBots.containsAll(botList);
        boolean allHumans = humanList.isEmpty()
                || humanList.stream()
                .filter(e -> e.state() != PlayerMenuHelper.HumanRowState.ON_OTHER_TEAM)
                .allMatch(e -> containsHumanSelected(e.name()));
        boolean allSelected = allBots && allHumans;
        container.setItem(SLOT_SELECT_ALL,
                makeItem(allSelected ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.GREEN),
                        "§a✔ Select All",
                        "§7All listed bots + online real players (row below bots)."));
        container.setItem(SLOT_DESELECT_ALL,
                makeItem(McCompat.pane(DyeColor.RED),
                        "§c✖ Deselect All", "§7Clears bot and human selections."));
    }

    private void refreshCountSlot() {
        // hSel counts every selected name, including players not currently online, while hOnline
        // counts only listed humans, so the label can read, for example, 3/2.
        int selBots = selectedBots.size();
        int onlineBots = botList.size();
        int hSel = selectedHumans.size();
        int hOnline = humanList.size();
        String text = "§a" + selBots + " §7bots §8| §b" + hSel + "§7/§f" + hOnline
                + " §7humans §8| §f" + onlineBots + " §7bots online";
        // Page parts are appended only when the matching list spans more than one page.
        if (maxBotPage() > 0) {
            text += " §8| §7bot p.§f" + (botPage + 1) + "§7/§f" + (maxBotPage() + 1);
        }
        if (maxHumanPage() > 0) {
            text += " §8| §7player p.§f" + (humanPage + 1) + "§7/§f" + (maxHumanPage() + 1);
        }
        // The pane turns gray only when neither bots nor humans are selected.
        container.setItem(SLOT_COUNT,
                makeItem(selBots <= 0 && selectedHumans.isEmpty()
                                ? McCompat.pane(DyeColor.GRAY)
                                : McCompat.pane(DyeColor.LIME), text));
    }

    // ── Shared item helper ────────────────────────────────────────────────────

    static ItemStack makeItem(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name).setStyle(Style.EMPTY.withItalic(false)));
        // Empty lore strings are filtered out; the save button passes "" in members-only mode and
        // so gets one lore line.
        List<String> loreLines = Arrays.stream(lore)
                .filter(s -> !s.isEmpty())
                .toList();
        // The lore component is set only when at least one line remains, and every name and line
        // has italics turned off.
        if (!loreLines.isEmpty()) {
            List<Component> lines = loreLines.stream()
                    .<Component>map(l -> Component.literal(l).setStyle(Style.EMPTY.withItalic(false)))
                    .toList();
            stack.set(DataComponents.LORE, new ItemLore(lines));
        }
        return stack;
    }

    // ── Locked chest slot ─────────────────────────────────────────────────────

    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer c, int i, int x, int y) { super(c, i, x, y); }
        /**
         * Pickup and placement are refused, so display items stay put while clicks still reach
         * vexClicked through the slot id.
         */
        @Override public boolean mayPickup(Player p)           { return false; }
        @Override public boolean mayPlace(ItemStack s)         { return false; }
    }
}
