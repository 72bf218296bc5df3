/*
 * Drives the team builder, team targets, team delete, settings and inventory-view menus on a
 * TestServer. Each menu is opened by a command run as Alex, and its slots are then clicked by
 * index the way a player would. Each test reads what the command or click printed, which is the
 * `menu:` listing of titled slots plus chat lines, then checks the resulting state in TeamManager
 * or on the players. Every test gets a fresh server with Alex and Dan online. Teams are reached
 * through static TeamManager calls, so teardown deletes them all.
 */
package tellarix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.team.TeamManager;

/** The team, settings and inventory menus, opened by their commands and clicked as a player does. */
class MenusTest {

    /**
     * Replaced before each test; the click and menu helpers always act on this server.
     */
    private TestServer s;

    @BeforeEach
    void start() {
        s = new TestServer();
        // Alex and Dan are both online before any menu opens, so both appear in the player rows
        // and Dan can be targeted or watched.
        s.run("join Alex");
        s.run("join Dan 3 64 0");
    }

    @AfterEach
    void stop() {
        s.close();
        // This runs after the server has closed, and TeamManager is static, so teams from one test
        // would otherwise show up in the next.
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    private String click(String slot) {
        // Clicks are always made as Alex, and the returned text holds what the click printed,
        // including a new menu listing when one opens.
        return s.run("click Alex " + slot);
    }

    private AbstractContainerMenu menu() {
        // Null once Alex's menu has closed, as the inventory test checks after Dan leaves.
        return s.player("Alex").containerMenu;
    }

    @Test
    void teamBuilderPutsClickedBotsAndPlayersOnTheTeam() {
        // b1 has to exist before the builder opens, so that it is listed in slot 0.
        s.run("as Alex tellarix spawn b1");
        assertTrue(s.run("as Alex tellarix teamcreate red").contains("menu: Team builder: red\n  0: §7b1\n"));
        // Slot 0 toggles b1 and slot 36 toggles Alex, as the saved message naming Alex as the only
        // human shows; slot 52 then saves.
        click("0");
        click("36");
        assertTrue(click("52").contains("Team §ered §asaved — §7bots: §f1§7, humans: §fAlex"));
        // Saving writes straight to TeamManager, so the member sets equal exactly what was
        // clicked.
        assertEquals(Set.of("b1"), TeamManager.get("red").getBotNames());
        assertEquals(Set.of("Alex"), TeamManager.get("red").getPlayerNames());
        // The full builder leads on to the targets; the members-only one only shows the command.
        s.run("as Alex tellarix teamcreate red");
        // Opened again for the now existing team red, the full builder's slot 50 moves on to the
        // targets menu.
        assertTrue(click("50").contains("menu: Team targets: red"));
        assertTrue(s.run("as Alex tellarix teammembers red").contains("  50: §7Attack targets\n"));
        // Slot 0 toggles b1 off, and red loses it at once with no save click.
        click("0");
        assertEquals(Set.of(), TeamManager.get("red").getBotNames());
        click("50");
        assertInstanceOf(TeamBuilderMenu.class, menu());
        // An unknown team name prints a message instead of opening a menu.
        assertTrue(s.run("as Alex tellarix teammembers blue").contains("No team named"));
        // Ten players online: the player row's next arrow turns to the second page.
        for (int i = 1; i <= 8; i++) s.run("join P" + i);
        s.run("as Alex tellarix teamcreate green");
        // P8, the tenth player online, is expected first on the second page, so the first page
        // held the other nine.
        assertTrue(click("35").contains("  36: §7P8\n"));
    }

    @Test
    void teamTargetsMenuSetsModeTargetsTeamsAndRevenge() {
        s.run("tellarix teamcreate red");
        s.run("tellarix teamcreate blue");
        // The player row starts at slot 36, with Alex first and Dan next.
        assertTrue(s.run("as Alex tellarix teamtargets red").contains("  36: §7Alex\n  37: §7Dan\n"));
        // After slot 10 and a click on Dan's entry (37), the mode reads ALL_PLAYERS and Dan is the
        // named target.
        click("10");
        assertTrue(click("37").contains("Now targeting §eDan"));
        TeamManager.BotTeam red = TeamManager.get("red");
        assertEquals(TeamManager.TargetMode.ALL_PLAYERS, red.getMode());
        assertEquals(Set.of("Dan"), red.getTargetNames());
        // One click on slot 13 leaves revenge mode off.
        click("13");
        assertFalse(red.isRevengeMode());
        // After slot 14, slot 36 stands for blue, so clicking it makes blue a target team.
        click("14");
        click("36");
        assertEquals(Set.of("blue"), red.getTargetTeamNames());
        // Slot 9 resets everything: the mode becomes NONE and both target sets are emptied.
        click("9");
        assertEquals(TeamManager.TargetMode.NONE, red.getMode());
        assertTrue(red.getTargetNames().isEmpty() && red.getTargetTeamNames().isEmpty());
    }

    @Test
    void teamIsDeletedFromTheTargetsMenuAfterTwoConfirmations() throws Exception {
        // A trailing addplayer gives red a member before the menus open.
        s.run("tellarix teamcreate red addplayer Dan");
        s.run("as Alex tellarix teamtargets red");
        assertTrue(click("17").contains("menu: Delete Team: red"));
        // The first confirming click on slot 15 must leave the team in place; only the second
        // click deletes it.
        click("15");
        assertTrue(TeamManager.exists("red"));
        assertTrue(click("15").contains("Team '§ered§a' has been deleted."));
        assertFalse(TeamManager.exists("red"));
        // Deletion is written back to the settings file, which must no longer hold the quoted team
        // name.
        assertFalse(Files.readString(s.dir.resolve("tellarix_settings.json")).contains("\"red\""));
    }

    @Test
    void settingsMenuChangesTheGlobalOrOnlyTheTeamValue() {
        assertTrue(s.run("as Alex tellarix settings").contains("menu: TellaRix settings\n  0: §c§lriptideanywhere"));
        // Clicking slot 0 flips the global riptideanywhere setting, which the console then reads
        // as on.
        click("0");
        assertTrue(s.run("tellarix settings riptideanywhere").contains("= §fon"));
        click("0");
        s.run("tellarix teamcreate red");
        assertTrue(s.run("as Alex tellarix teamsettings red").contains("menu: Team settings: red\n"));
        // Slot 2 of the team menu changes revengemode for red alone: the team reads off while the
        // global value stays on.
        click("2");
        assertTrue(s.run("tellarix teamsettings red revengemode").contains("= §foff"));
        assertTrue(s.run("tellarix settings revengemode").contains("= §fon"));
    }

    @Test
    void inventoryViewFollowsTheTargetAndStaysReadOnly() {
        assertTrue(s.run("as Alex tellarix inventory Dan").contains("menu: Inventory: Dan\n  36: §fDan\n"));
        // The view is live rather than a snapshot. After one tick, the bow set in Dan's inventory
        // slot 0 shows in menu slot 27.
        s.player("Dan").getInventory().setItem(0, new ItemStack(Items.BOW));
        s.tick(1);
        assertTrue(menu().slots.get(27).getItem().is(Items.BOW));
        // Clicking the shown bow takes nothing; it stays in Dan's slot 0, so the view is
        // read-only.
        click("27");
        assertTrue(s.player("Dan").getInventory().getItem(0).is(Items.BOW));
        // When the watched player leaves, Alex's view is closed on the next tick.
        s.run("leave Dan");
        s.tick(1);
        assertNull(menu());
        s.run("as Alex tellarix spawn b1");
        // @b resolves to the bot b1, whose label carries the TellaRix tag.
        assertTrue(s.run("as Alex tellarix inventory @b").contains("menu: Inventory: b1\n  36: §fb1 §7(TellaRix)"));
        // From the console the command is refused, because a menu needs a player.
        assertTrue(s.run("tellarix inventory Alex").contains("Must be run as a player."));
    }
}
