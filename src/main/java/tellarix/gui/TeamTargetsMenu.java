/*
 * Builds a 9x6 chest menu where a user sets how a named team picks its attack targets. The
 * constructor takes a snapshot of the attack candidates (online non-spectator players, humans
 * first and then bots) and of the other team names. buildContainer then paints a banner, a row of
 * mode buttons, a status note and an 18-slot paged grid, all in locked slots above the player's
 * inventory. vexClicked sends clicks on the control slots to TeamManager setters and clicks on the
 * grid to target toggles, then repaints and saves the settings. The grid shows teams in
 * SPECIFIC_TEAMS mode and candidates in every other mode, and each of the two views keeps its own
 * page index.
 */
package tellarix.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
 * Team-wide target picker: chooses the attack mode, target players/bots or target teams
 * for a named {@code tellarix} team.
 */
public final class TeamTargetsMenu extends VexMenu {

    /**
     * Six rows of nine give the 54 container slots. The SLOT_ constants are row-major container
     * indices, so 9 to 17 is the second row and 35 is the last slot of row four.
     */
    private static final int ROWS = 6;
    private static final int SIZE = 54;
    private static final int SLOT_STOP = 9;
    private static final int SLOT_ALL = 10;
    private static final int SLOT_SPEC = 11;
    private static final int SLOT_EDIT = 12;
    private static final int SLOT_REVENGE = 13;
    private static final int SLOT_SPEC_TEAMS = 14;
    private static final int SLOT_DELETE = 17;
    private static final int SLOT_PAGE_PREV = 15;
    private static final int SLOT_PAGE_NEXT = 16;
    private static final int SLOT_STATUS = 35;
    /**
     * The grid covers container slots 36 to 53, which ends exactly at SIZE. Changing the start or
     * the size means checking SIZE as well.
     */
    private static final int ENTITY_GRID_START = 36;
    private static final int ENTITY_GRID_SIZE = 18;

    private final SimpleContainer container = new SimpleContainer(SIZE);
    private final MinecraftServer server;
    private final String teamName;
    /**
     * These snapshots are used both to paint the grid and to map a clicked grid slot back to a
     * name. They must be the lists that were last painted, otherwise a click would hit a different
     * entry. For that reason broadcastChanges replaces them and repaints in the same step.
     */
    private List<TargetCandidate> entityList;
    private List<String> teamList;
    /**
     * Candidates and teams page independently, so switching modes returns to the page last viewed
     * in that view.
     */
    private int entityPage = 0;
    private int teamPage = 0;

    public TeamTargetsMenu(int containerId, Inventory playerInventory, MinecraftServer server, String teamName) {
        super(MenuType.GENERIC_9x6, containerId);
        BukkitCompat.setMenuPlayer(this, playerInventory);
        this.server = server;
        this.teamName = teamName;
        // Both lists must exist before buildContainer runs, because it reads them directly and
        // through maxEntityPage and maxTeamPage.
        this.entityList = computeEntityList();
        this.teamList = computeTeamList();
        buildContainer();

        // The container slots are added first, so menu slot ids 0 to 53 line up with container
        // indices. They are spaced 18 pixels apart, starting at x 8 and y 18.
        for (int row = 0; row < ROWS; row++)
            for (int col = 0; col < 9; col++) {
                int idx = col + row * 9;
                addSlot(new LockedSlot(container, idx, 8 + col * 18, 18 + row * 18));
            }

        // The player's main inventory (indices 9 to 35) becomes menu slots 54 to 80, drawn from y
        // 138.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 138 + row * 18));

        // The hotbar (inventory indices 0 to 8) becomes menu slots 81 to 89 on the bottom row at y
        // 196.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 196));
    }

    @Override
    protected void vexClicked(int slotId, int button, boolean quickMove, Player player) {
        // The team is looked up fresh on every click. If it no longer exists, the click is dropped
        // entirely, and vanillaClick is not reached even for inventory slots.
        TeamManager.BotTeam team = TeamManager.get(teamName);
        if (team == null) {
            return;
        }
        // Stop clears both the player targets and the team targets before setting NONE, so a later
        // switch back to a specific mode starts with empty lists.
        if (slotId == SLOT_STOP) {
            TeamManager.setTargets(teamName, Collections.emptyList());
            TeamManager.setTargetTeams(teamName, Collections.emptyList());
            TeamManager.setMode(teamName, TeamManager.TargetMode.NONE);
            rebuildAndSave();
            return;
        }
        // Attack All only changes the mode. Chosen target names are kept, so switching back to
        // Attack Specific shows them again.
        if (slotId == SLOT_ALL) {
            TeamManager.setMode(teamName, TeamManager.TargetMode.ALL_PLAYERS);
            rebuildAndSave();
            return;
        }
        // Clicking this button while the mode is already active still repaints and saves.
        if (slotId == SLOT_SPEC) {
            if (team.getMode() != TeamManager.TargetMode.SPECIFIC) {
                TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC);
            }
            rebuildAndSave();
            return;
        }
        if (slotId == SLOT_SPEC_TEAMS) {
            if (team.getMode() != TeamManager.TargetMode.SPECIFIC_TEAMS) {
                TeamManager.setMode(teamName, TeamManager.TargetMode.SPECIFIC_TEAMS);
            }
            rebuildAndSave();
            return;
        }
        // The roster button changes nothing. It only tells a server player which command edits
        // membership.
        if (slotId == SLOT_EDIT) {
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.literal(
                        "\u00a77Edit who is on this team: \u00a7e/tellarix teammembers " + teamName));
            }
            return;
        }
        // Delete does not act directly. It opens a confirmation menu that replaces this one.
        if (slotId == SLOT_DELETE) {
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new TeamDeleteConfirmMenu(id, inv, teamName),
                        Component.literal("Delete Team: " + teamName)));
            }
            return;
        }
        if (slotId == SLOT_REVENGE) {
            TeamManager.setTeamRevengeMode(teamName, !team.isRevengeMode());
            rebuildAndSave();
            return;
        }
        // Paging acts on the view currently shown. On the first page the click does nothing, and
        // nothing is repainted.
        if (slotId == SLOT_PAGE_PREV) {
            if (team.getMode() == TeamManager.TargetMode.SPECIFIC_TEAMS && teamPage > 0) {
                teamPage--;
                rebuildVisuals();
            } else if (team.getMode() != TeamManager.TargetMode.SPECIFIC_TEAMS && entityPage > 0) {
                entityPage--;
                rebuildVisuals();
            }
            return;
        }
        // The upper bound comes from maxTeamPage or maxEntityPage. For example, 40 candidates give
        // pages 0, 1 and 2, so Next stops working on page 2.
        if (slotId == SLOT_PAGE_NEXT) {
            if (team.getMode() == TeamManager.TargetMode.SPECIFIC_TEAMS && teamPage < maxTeamPage()) {
                teamPage++;
                rebuildVisuals();
            } else if (team.getMode() != TeamManager.TargetMode.SPECIFIC_TEAMS && entityPage < maxEntityPage()) {
                entityPage++;
                rebuildVisuals();
            }
            return;
        }

        // A grid click is consumed here. Anything else, such as filler, the banner, the status
        // item or the player's inventory, falls through to vanillaClick.
        if (handleEntityGridClick(slotId, team, player)) {
            return;
        }
        vanillaClick(slotId, button, player);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Returning an empty stack means shift-clicking moves nothing in either direction.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int i) {
        return ItemStack.EMPTY;
    }

    /**
     * The record lists compare by name, bot flag and teammate flag. A join, a leave, a spectator
     * switch, a roster change or a new team therefore triggers a repaint. Target edits made
     * elsewhere leave both lists equal and are not repainted here.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        List<TargetCandidate> freshEntities = computeEntityList();
        List<String> freshTeams = computeTeamList();
        if (freshEntities.equals(entityList) && freshTeams.equals(teamList)) {
            return;
        }
        entityList = freshEntities;
        teamList = freshTeams;
        // Clamping is needed because either list may have shrunk. For example, someone on page 2
        // of 40 candidates who now sees only 20 is moved to page 1, the last page.
        if (entityPage > maxEntityPage()) {
            entityPage = maxEntityPage();
        }
        if (teamPage > maxTeamPage()) {
            teamPage = maxTeamPage();
        }
        buildContainer();
        sendAllDataToRemote();
    }

    /** One attack-target candidate (online player or bot); teammates are marked. */
    private record TargetCandidate(String name, boolean bot, boolean teammate) {}

    /**
     * Spectators are skipped. Players that PlayerMenuHelper.isRealPlayer rejects are listed as
     * bots. Human teammates are kept but flagged, so their heads render as roster-locked.
     */
    private List<TargetCandidate> computeEntityList() {
        List<TargetCandidate> humans = new ArrayList<>();
        List<TargetCandidate> bots = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) {
                continue;
            }
            String name = p.getName().getString();
            boolean teammate = TeamManager.isMemberOfTeam(teamName, name);
            if (!PlayerMenuHelper.isRealPlayer(p)) {
                // Non-real players are listed as bots; bots on this team are left out.
                // Human teammates stay visible as roster-locked entries.
                if (!teammate) {
                    bots.add(new TargetCandidate(name, true, false));
                }
                continue;
            }
            humans.add(new TargetCandidate(name, false, teammate));
        }
        // Humans and bots are sorted separately by String natural order, which is case-sensitive,
        // so uppercase names come before lowercase ones. All humans come before all bots.
        humans.sort(Comparator.comparing(c -> c.name));
        bots.sort(Comparator.comparing(c -> c.name));
        List<TargetCandidate> result = new ArrayList<>(humans.size() + bots.size());
        result.addAll(humans);
        result.addAll(bots);
        return result;
    }

    /**
     * The list holds every team except the one being edited, sorted by natural String order, so a
     * team can never select itself as a target.
     */
    private List<String> computeTeamList() {
        return TeamManager.teamNames().stream()
                .filter(name -> !name.equals(teamName))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * The last zero-based page index. 18 entries give 0 and 19 entries give 1. An empty list gives
     * 0 rather than -1, so page 0 stays valid.
     */
    private int maxEntityPage() {
        if (entityList.isEmpty()) {
            return 0;
        }
        return (entityList.size() - 1) / ENTITY_GRID_SIZE;
    }

    private int maxTeamPage() {
        if (teamList.isEmpty()) {
            return 0;
        }
        return (teamList.size() - 1) / ENTITY_GRID_SIZE;
    }

    /**
     * A missing team is painted as NONE with empty target sets, so the menu can still render after
     * the team is deleted.
     */
    private void buildContainer() {
        TeamManager.BotTeam team = TeamManager.get(teamName);
        TeamManager.TargetMode mode = team != null ? team.getMode() : TeamManager.TargetMode.NONE;
        Set<String> targets = team != null ? team.getTargetNames() : Collections.emptySet();
        Set<String> targetTeams = team != null ? team.getTargetTeamNames() : Collections.emptySet();

        // Only the page of the view being painted is clamped here. The other view is clamped by
        // broadcastChanges.
        if (mode == TeamManager.TargetMode.SPECIFIC_TEAMS) {
            if (teamPage > maxTeamPage()) {
                teamPage = maxTeamPage();
            }
        } else if (entityPage > maxEntityPage()) {
            entityPage = maxEntityPage();
        }

        // Every slot is filled with a fresh copy of the gray filler first, and the items below
        // then overwrite specific slots.
        ItemStack filler = TeamBuilderMenu.makeItem(McCompat.pane(DyeColor.GRAY), " ");
        for (int i = 0; i < SIZE; i++) {
            container.setItem(i, filler.copy());
        }

        int nb = team == null ? 0 : team.getBotNames().size();
        int np = team == null ? 0 : team.getPlayerNames().size();
        // Attackable humans exclude teammates. Bots never carry the teammate flag, because bot
        // teammates are already left out of the list.
        long humanCandidates = entityList.stream().filter(c -> !c.bot && !c.teammate).count();
        long botCandidates = entityList.stream().filter(c -> c.bot).count();
        long teammatesShown = entityList.stream().filter(c -> c.teammate).count();

        List<String> bannerLore = new ArrayList<>();
        bannerLore.add("\u00a77Roster: \u00a7a" + nb + " \u00a77bot(s), \u00a7b" + np + " \u00a77player(s)");
        bannerLore.add("\u00a77Attackable: \u00a7a" + botCandidates + " \u00a77bot(s), \u00a7b" + humanCandidates + " \u00a77player(s)");
        if (teammatesShown > 0) {
            bannerLore.add("\u00a78Teammates shown (\u00a7e" + teammatesShown + "\u00a78) \u2014 remove via \u00a7e/tellarix teammembers");
        }
        bannerLore.add("\u00a78Roster: \u00a7e/tellarix teammembers " + teamName);
        bannerLore.add("\u00a78Gameplay: \u00a7e/tellarix teamsettings " + teamName);
        // The banner sits in slot 4, the middle of the top row. It shows roster counts next to the
        // attackable counts.
        container.setItem(4, TeamBuilderMenu.makeItem(Items.NAME_TAG,
                "\u00a7eTeam: " + teamName,
                bannerLore.toArray(new String[0])));

        // Each mode button is colored and marked active only when it matches the current mode, so
        // exactly one of the four mode buttons is highlighted.
        boolean stopActive = mode == TeamManager.TargetMode.NONE;
        container.setItem(SLOT_STOP, TeamBuilderMenu.makeItem(
                stopActive ? McCompat.pane(DyeColor.RED) : McCompat.pane(DyeColor.GRAY),
                stopActive ? "\u00a7c\u2716 Stop Attacking \u00a7c[Active]" : "\u00a77\u2716 Stop Attacking",
                "\u00a77No scripted targets. Enable \u00a7eAuto Target",
                "\u00a77in team settings to hunt while stopped."));

        boolean allActive = mode == TeamManager.TargetMode.ALL_PLAYERS;
        container.setItem(SLOT_ALL, TeamBuilderMenu.makeItem(
                allActive ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.GRAY),
                allActive ? "\u00a7a\u2694 Attack All \u00a7a[Active]" : "\u00a77\u2694 Attack All",
                "\u00a77Bots will attack the nearest",
                "\u00a77non-team entity."));

        // The target count is shown only while this mode is active, and it counts stored names,
        // even names that are not online.
        boolean specActive = mode == TeamManager.TargetMode.SPECIFIC;
        container.setItem(SLOT_SPEC, TeamBuilderMenu.makeItem(
                specActive ? McCompat.pane(DyeColor.CYAN) : McCompat.pane(DyeColor.GRAY),
                specActive ? "\u00a7b\ud83d\udc65 Attack Specific \u00a7b[Active]" : "\u00a77\ud83d\udc65 Attack Specific",
                specActive ? "\u00a77" + targets.size() + " target(s) chosen." : "\u00a77Pick targets below.",
                "\u00a78Click to enable, then pick targets."));

        boolean specTeamsActive = mode == TeamManager.TargetMode.SPECIFIC_TEAMS;
        container.setItem(SLOT_SPEC_TEAMS, TeamBuilderMenu.makeItem(
                specTeamsActive ? McCompat.pane(DyeColor.BLUE) : McCompat.pane(DyeColor.GRAY),
                specTeamsActive ? "\u00a79\ud83d\udee1 Attack Teams \u00a79[Active]" : "\u00a77\ud83d\udee1 Attack Teams",
                specTeamsActive ? "\u00a77" + targetTeams.size() + " team(s) chosen." : "\u00a77Pick teams below.",
                "\u00a78Click to enable, then pick teams."));

        container.setItem(SLOT_EDIT, TeamBuilderMenu.makeItem(Items.WRITABLE_BOOK,
                "\u00a7e\u270f Team roster",
                "\u00a77Run \u00a7e/tellarix teammembers " + teamName,
                "\u00a77to add or remove bots.",
                "\u00a78(Humans: \u00a7e/tellarix teamjoin " + teamName + "\u00a78)"));

        // A missing team reads as revenge off. The pane turns lime when revenge is on and red when
        // it is off.
        boolean revenge = team != null && team.isRevengeMode();
        container.setItem(SLOT_REVENGE, TeamBuilderMenu.makeItem(
                revenge ? McCompat.pane(DyeColor.LIME) : McCompat.pane(DyeColor.RED),
                revenge ? "\u00a7aRevenge Mode \u00a7a[ON]" : "\u00a7cRevenge Mode \u00a7c[OFF]",
                "\u00a77Bots retaliate when hit by a player.",
                "\u00a78(Overrides team targeting.)",
                "\u00a78[Currently: " + (revenge ? "\u00a7aON" : "\u00a7cOFF") + "\u00a78]"));

        container.setItem(SLOT_DELETE, TeamBuilderMenu.makeItem(Items.TNT,
                "\u00a7c\ud83d\uddd1 Delete Team",
                "\u00a77Permanently delete team \u00a7e" + teamName + "\u00a77.",
                "\u00a78Opens a confirmation menu."));

        // The paging arrows must be painted after the filler pass, since they overwrite slots 15
        // and 16.
        refreshPaginationSlots(filler, mode);

        for (int s = 18; s <= 34; s++) {
            container.setItem(s, filler.copy());
        }

        // The switch covers every TargetMode constant. The status text for the two specific modes
        // changes once at least one target has been picked.
        String statusText = switch (mode) {
            case NONE -> "\u00a7cNo attack directive. \u00a77(Enable \u00a7eAuto Target \u00a77in team settings to hunt.)";
            case ALL_PLAYERS -> "\u00a7aAttacking all non-team entities.";
            case SPECIFIC -> targets.isEmpty()
                    ? "\u00a7eSpecific mode \u2014 pick targets above."
                    : "\u00a7aTargeting \u00a7e" + targets.size() + " \u00a7aentit(ies).";
            case SPECIFIC_TEAMS -> targetTeams.isEmpty()
                    ? "\u00a7eTeam mode \u2014 pick teams above."
                    : "\u00a7aTargeting \u00a7e" + targetTeams.size() + " \u00a7ateam(s).";
        };
        List<String> statusLore = new ArrayList<>();
        if (teammatesShown > 0) {
            statusLore.add("\u00a78Teammates (gray heads) cannot be attack targets.");
            statusLore.add("\u00a78Remove from roster: \u00a7e/tellarix teammembers " + teamName);
        }
        // The hint appears only when there are no attackable players or bots at all, not counting
        // teammates.
        if (humanCandidates == 0 && botCandidates == 0) {
            statusLore.add("\u00a78No attackable players online \u2014 invite friends or pick Attack Teams.");
        }
        ItemStack statusItem = TeamBuilderMenu.makeItem(Items.PAPER, statusText, statusLore.toArray(new String[0]));
        container.setItem(SLOT_STATUS, statusItem);

        // offset is page × 18. For example, page 1 maps list indices 18 to 35 onto slots 36 to 53.
        // Slots past the end of the list get filler.
        if (mode == TeamManager.TargetMode.SPECIFIC_TEAMS) {
            int offset = teamPage * ENTITY_GRID_SIZE;
            for (int i = 0; i < ENTITY_GRID_SIZE; i++) {
                int slot = ENTITY_GRID_START + i;
                int idx = offset + i;
                if (idx < teamList.size()) {
                    container.setItem(slot, makeTeamTargetHead(teamList.get(idx), targetTeams));
                } else {
                    container.setItem(slot, filler.copy());
                }
            }
        } else {
            int offset = entityPage * ENTITY_GRID_SIZE;
            for (int i = 0; i < ENTITY_GRID_SIZE; i++) {
                int slot = ENTITY_GRID_START + i;
                int idx = offset + i;
                if (idx < entityList.size()) {
                    container.setItem(slot, makeEntityHead(entityList.get(idx), targets, mode, team));
                } else {
                    container.setItem(slot, filler.copy());
                }
            }
        }
    }

    /**
     * The arrows appear only when the list for the current view has more than 18 entries.
     * Otherwise both slots stay filler. The page text is 1-based, so page index 0 of a maximum of
     * 2 reads "1/3". At either end, a gray pane marked first or last takes the place of the arrow.
     */
    private void refreshPaginationSlots(ItemStack filler, TeamManager.TargetMode mode) {
        boolean teamPaging = mode == TeamManager.TargetMode.SPECIFIC_TEAMS && teamList.size() > ENTITY_GRID_SIZE;
        boolean entityPaging = mode != TeamManager.TargetMode.SPECIFIC_TEAMS
                && entityList.size() > ENTITY_GRID_SIZE;
        if (!teamPaging && !entityPaging) {
            container.setItem(SLOT_PAGE_PREV, filler.copy());
            container.setItem(SLOT_PAGE_NEXT, filler.copy());
            return;
        }
        int page = teamPaging ? teamPage : entityPage;
        int maxPage = teamPaging ? maxTeamPage() : maxEntityPage();
        String kind = teamPaging ? "teams" : "targets";
        String pageLine = "\u00a77" + kind + " page \u00a7f" + (page + 1) + "\u00a77/\u00a7f" + (maxPage + 1);

        if (page > 0) {
            container.setItem(SLOT_PAGE_PREV, TeamBuilderMenu.makeItem(Items.SPECTRAL_ARROW,
                    "\u00a7e\u25c0 Previous", pageLine, "\u00a78Click for previous " + ENTITY_GRID_SIZE + " " + kind));
        } else {
            container.setItem(SLOT_PAGE_PREV, TeamBuilderMenu.makeItem(
                    McCompat.pane(DyeColor.GRAY), "\u00a78\u25c0 First page", pageLine));
        }
        if (page < maxPage) {
            container.setItem(SLOT_PAGE_NEXT, TeamBuilderMenu.makeItem(Items.SPECTRAL_ARROW,
                    "\u00a7eNext \u25b6", pageLine, "\u00a78Click for next " + ENTITY_GRID_SIZE + " " + kind));
        } else {
            container.setItem(SLOT_PAGE_NEXT, TeamBuilderMenu.makeItem(
                    McCompat.pane(DyeColor.GRAY), "\u00a78Last page \u25b6", pageLine));
        }
    }

    /**
     * Repaints the container and pushes the whole menu to the client. This alone is used for
     * paging, which changes no saved settings.
     */
    private void rebuildVisuals() {
        buildContainer();
        sendAllDataToRemote();
    }

    /**
     * Every settings change is saved straight away through SettingsPersistence, but only when
     * TellaRix.SERVER is set.
     */
    private void rebuildAndSave() {
        rebuildVisuals();
        if (TellaRix.SERVER != null) {
            SettingsPersistence.save(TellaRix.SERVER);
        }
    }

    /**
     * The method returns true for any slot inside the grid, even an empty one, so grid clicks
     * never reach vanillaClick. It returns false for all other slots. The container identity check
     * keeps player inventory slots out.
     */
    private boolean handleEntityGridClick(int slotId, TeamManager.BotTeam team, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return false;
        }
        Slot clicked = slots.get(slotId);
        if (clicked.container != container) {
            return false;
        }
        int containerSlot = clicked.getContainerSlot();
        int gridIdx = containerSlot - ENTITY_GRID_START;
        if (gridIdx < 0 || gridIdx >= ENTITY_GRID_SIZE) {
            return false;
        }

        // The grid is treated as the candidate list in NONE and ALL_PLAYERS too. Clicking a head
        // there edits the stored target set without changing the mode.
        TeamManager.TargetMode mode = team.getMode();
        if (mode == TeamManager.TargetMode.SPECIFIC || mode == TeamManager.TargetMode.NONE
                || mode == TeamManager.TargetMode.ALL_PLAYERS) {
            int idx = entityPage * ENTITY_GRID_SIZE + gridIdx;
            if (idx >= entityList.size()) {
                return true;
            }
            TargetCandidate candidate = entityList.get(idx);
            // Teammates are refused with a chat message, and the stored targets stay unchanged.
            if (candidate.teammate) {
                if (player instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(Component.literal(
                            "\u00a7c[TellaRix] \u00a7e" + candidate.name
                            + " \u00a7cis on your team roster \u2014 cannot attack. Remove them with \u00a7e/tellarix teammembers "
                            + teamName));
                }
                return true;
            }
            String targetName = candidate.name;
            // The current targets are copied into an insertion-ordered set and toggled there. The
            // result of toggleTargetName decides the chat message, and the whole set is then
            // written back with setTargets.
            Set<String> current = new LinkedHashSet<>(team.getTargetNames());
            boolean nowTargeted = TeamManager.toggleTargetName(current, targetName);
            TeamManager.setTargets(teamName, current);
            rebuildAndSave();
            if (player instanceof ServerPlayer sp) {
                // With two or more targets, the message adds the target count, for example "3
                // targets".
                int n = current.size();
                sp.sendSystemMessage(Component.literal(
                        nowTargeted
                                ? "\u00a7a[TellaRix] Now targeting \u00a7e" + targetName
                                + (n >= 2 ? " \u00a77(\u00a7f" + n + " \u00a77targets \u2014 bots split evenly by gear power)" : "")
                                : "\u00a77[TellaRix] Removed \u00a7e" + targetName + " \u00a77from targets"));
            }
            return true;
        }
        if (mode == TeamManager.TargetMode.SPECIFIC_TEAMS) {
            int idx = teamPage * ENTITY_GRID_SIZE + gridIdx;
            if (idx >= teamList.size()) {
                return true;
            }
            String targetTeam = teamList.get(idx);
            // Team selection is toggled with exact, case-sensitive set membership. This differs
            // from the player path, which goes through TeamManager.toggleTargetName.
            Set<String> currentTeams = new LinkedHashSet<>(team.getTargetTeamNames());
            if (currentTeams.contains(targetTeam)) {
                currentTeams.remove(targetTeam);
            } else {
                currentTeams.add(targetTeam);
            }
            TeamManager.setTargetTeams(teamName, currentTeams);
            rebuildAndSave();
            return true;
        }
        return false;
    }

    private ItemStack makeEntityHead(TargetCandidate candidate, Set<String> targets,
                                     TeamManager.TargetMode mode, TeamManager.BotTeam team) {
        String name = candidate.name;
        // The assigned-bot count appears only for a targeted name on a team with at least two
        // bots, and it is shown as text such as "2 bots".
        boolean isTargeted = TeamManager.targetNamesContains(targets, name);
        String assigned = team != null && isTargeted && team.getBotNames().size() >= 2
                ? countBotsAssignedTo(team, name) + " bots" : null;
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        // The skin comes from a tracked bot first, then from a non-bot player with the same name.
        // If neither is found, the head keeps the default skin.
        ServerPlayer p = BotManager.resolveTrackedBotPlayer(server, name);
        if (p == null) {
            p = BotManager.resolveNonBotPlayerByName(server, name);
        }
        if (p != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(p.getGameProfile()));
        }

        // Teammates render in dark gray with a roster tag, targeted names in green with a check
        // mark, and all others in gray.
        String prefix = candidate.teammate ? "\u00a78" : (isTargeted ? "\u00a7a" : "\u00a77");
        String suffix = candidate.teammate ? " \u00a78(roster)" : (isTargeted ? " \u00a7a\u2714" : "");
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal(prefix + name + suffix).setStyle(Style.EMPTY.withItalic(false)));
        var lore = new ArrayList<Component>();
        if (candidate.teammate) {
            lore.add(Component.literal("\u00a78On your team \u2014 not attackable")
                    .setStyle(Style.EMPTY.withItalic(false)));
            lore.add(Component.literal("\u00a78/tellarix teammembers " + teamName)
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else if (mode == TeamManager.TargetMode.SPECIFIC || mode == TeamManager.TargetMode.NONE) {
            lore.add(Component.literal(isTargeted
                            ? "\u00a7a\u2714 Targeted" + (assigned != null ? " \u00a77(" + assigned + ")" : "") : "\u00a78Click to target")
                    .setStyle(Style.EMPTY.withItalic(false)));
        } else if (mode == TeamManager.TargetMode.SPECIFIC_TEAMS) {
            lore.add(Component.literal("\u00a78(Team mode active)").setStyle(Style.EMPTY.withItalic(false)));
        } else {
            lore.add(Component.literal("\u00a78(All mode active)").setStyle(Style.EMPTY.withItalic(false)));
        }
        head.set(DataComponents.LORE, new ItemLore(lore));
        return head;
    }

    /**
     * Counts bot assignments whose target equals the name, ignoring case and skipping null values.
     * It returns a string for direct use in the lore text.
     */
    private static String countBotsAssignedTo(TeamManager.BotTeam team, String targetPlayer) {
        int n = 0;
        for (Map.Entry<String, String> e : team.getBotTargetAssignments().entrySet()) {
            if (e.getValue() != null && e.getValue().equalsIgnoreCase(targetPlayer)) {
                n++;
            }
        }
        return Integer.toString(n);
    }

    /**
     * The check mark, the color and the lore all follow exact membership in the selected team set.
     * The second lore line reports whether a skin was found.
     */
    private ItemStack makeTeamTargetHead(String targetTeam, Set<String> targetedTeams) {
        boolean selected = targetedTeams.contains(targetTeam);
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        ServerPlayer rep = findRepresentativeOnlineForTeam(targetTeam);
        if (rep != null) {
            head.set(DataComponents.PROFILE, ResolvableProfile.createResolved(rep.getGameProfile()));
        }
        head.set(DataComponents.CUSTOM_NAME,
                Component.literal(selected ? "\u00a79" + targetTeam + " \u00a79\u2714" : "\u00a77" + targetTeam)
                        .setStyle(Style.EMPTY.withItalic(false)));
        head.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(selected ? "\u00a79\u2714 Team targeted" : "\u00a78Click to target this team")
                        .setStyle(Style.EMPTY.withItalic(false)),
                Component.literal(rep != null ? "\u00a78Skin: online member" : "\u00a78Skin: no one online")
                        .setStyle(Style.EMPTY.withItalic(false)))));
        return head;
    }

    /**
     * Searches in three passes and returns the first hit. The first pass looks for an online
     * non-spectator whose team lookup gives this team's name. The second looks for a listed bot
     * that is tracked, alive and not a spectator. The third looks for a listed player who is found
     * by name, alive and not a spectator. If the team is missing, or nobody qualifies, it returns
     * null.
     */
    private ServerPlayer findRepresentativeOnlineForTeam(String targetTeamName) {
        TeamManager.BotTeam target = TeamManager.get(targetTeamName);
        if (target == null) {
            return null;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isSpectator()) {
                continue;
            }
            TeamManager.BotTeam onTeam = TeamManager.getTeamForMember(p.getName().getString());
            if (onTeam != null && onTeam.getName().equals(targetTeamName)) {
                return p;
            }
        }
        for (String botName : target.getBotNames()) {
            ServerPlayer b = BotManager.resolveTrackedBotPlayer(server, botName);
            if (b != null && b.isAlive() && !b.isSpectator()) {
                return b;
            }
        }
        for (String pname : target.getPlayerNames()) {
            ServerPlayer h = BotManager.resolveNonBotPlayerByName(server, pname);
            if (h != null && h.isAlive() && !h.isSpectator()) {
                return h;
            }
        }
        return null;
    }

    /**
     * The menu's own slots refuse both pickup and placement, so the painted items cannot be taken
     * or replaced through this menu.
     */
    private static final class LockedSlot extends Slot {
        LockedSlot(SimpleContainer c, int i, int x, int y) {
            super(c, i, x, y);
        }

        @Override
        public boolean mayPickup(Player p) {
            return false;
        }

        @Override
        public boolean mayPlace(ItemStack s) {
            return false;
        }
    }
}
