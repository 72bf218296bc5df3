package tellarix.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.kit.KitManager;
import tellarix.team.TeamManager;

/** The kit list in each mode and its sub-menus, opened by their commands and clicked as a player does. */
class KitMenusTest {

    private TestServer s;

    @BeforeEach
    void start() {
        s = new TestServer();
        s.run("join Alex");
        s.run("join Bob 3 64 0");
        s.player("Alex").getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        s.player("Alex").getInventory().setItem(39, new ItemStack(Items.DIAMOND_HELMET));
        s.run("as Alex tellarix createkit pvp");
    }

    @AfterEach
    void stop() {
        s.close();
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    private String click(String slot) {
        return s.run("click Alex " + slot);
    }

    private AbstractContainerMenu menu() {
        return s.player("Alex").containerMenu;
    }

    private ItemStack bobsSword() {
        return s.player("Bob").getInventory().getItem(0);
    }

    @Test
    void eachKitListModeDoesWhatItsLoreSays() {
        assertTrue(s.run("as Alex tellarix givekit").contains("menu: Give a Kit\n  0: §e§lpvp"));
        click("0");
        assertInstanceOf(PlayerSelectMenu.class, menu());
        s.run("as Alex tellarix deletekit");
        click("0");
        assertInstanceOf(KitDeleteConfirmMenu.class, menu());
        s.run("as Alex tellarix kiticon");
        assertTrue(click("0").contains("menu: §6Set Icon: §epvp"));
        s.run("as Alex tellarix getkitid");
        assertTrue(click("0").contains("[Alex] §a§n[Click to copy kit ID] VBK3:"));
        assertNull(menu());
        s.run("as Alex tellarix giveallkit");
        assertTrue(click("0").contains("Gave kit §epvp§r to §e2§r online"));
        assertEquals(Items.DIAMOND_SWORD, bobsSword().getItem());
        s.player("Bob").getInventory().clearContent();
        s.run("tellarix teamcreate red addplayer Bob");
        assertTrue(s.run("as Alex tellarix giveteamkit red").contains("menu: Give a Kit to red"));
        click("0");
        assertEquals(Items.DIAMOND_SWORD, bobsSword().getItem());
        assertTrue(s.run("as Alex tellarix giveteamkit blue").contains("No team named"));
    }

    @Test
    void playerSelectGivesTheKitToTheClickedPlayer() {
        s.run("as Alex tellarix givekit");
        assertTrue(click("0").contains("menu: §aGive Kit: §epvp\n  0: §a§lAlex\n  1: §a§lBob"));
        assertTrue(click("1").contains("[Bob] §6[TellaRix] §fYou have been given kit §epvp§f."));
        assertEquals(Items.DIAMOND_HELMET, s.player("Bob").getInventory().getItem(39).getItem());
        assertNull(menu());
    }

    @Test
    void deleteNeedsTwoConfirmationsAndCancelKeepsTheKit() {
        s.run("as Alex tellarix deletekit");
        click("0");
        click("15");
        click("11");
        assertNull(menu());
        assertTrue(KitManager.exists(s.server, "pvp"));
        s.run("as Alex tellarix deletekit");
        click("0");
        click("15");
        assertTrue(click("15").contains("Kit '§epvp§a' has been deleted."));
        assertFalse(KitManager.exists(s.server, "pvp"));
    }

    @Test
    void iconPickSetsTheClickedItemAsTheIcon() {
        s.run("as Alex tellarix kiticon");
        // Row 3 mirrors the hotbar, row 4 the armour (helmet at 37).
        assertTrue(click("0").contains("  27: Diamond Sword\n"));
        assertTrue(click("37").contains("Set icon for kit §epvp§a to §fDiamond Helmet§a.\n[Alex] menu: §6Kit Icons"));
        assertEquals(Items.DIAMOND_HELMET, KitManager.loadIcon(s.server, "pvp").getItem());
        click("0");
        click("53");
        assertTrue(KitManager.loadIcon(s.server, "pvp").isEmpty());
    }

    @Test
    void previewShowsTheKitReadOnly() {
        String shown = s.run("as Alex tellarix previewkit pvp");
        assertTrue(shown.contains("menu: Kit: pvp\n  27: Diamond Sword\n"));
        assertTrue(shown.contains("  37: Diamond Helmet\n"));
        click("27");
        assertTrue(menu().slots.get(27).getItem().is(Items.DIAMOND_SWORD));
        assertTrue(click("49").contains("menu: Give a Kit"));
        assertTrue(s.run("as Alex tellarix previewkit nope").contains("Kit '§enope§r' not found."));
    }
}
