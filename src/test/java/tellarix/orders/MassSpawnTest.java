/*
 * Tests mass spawning. A kit is saved from Alex's inventory, and the command is checked to be
 * refused while advancedspawn is off and when the kit is unknown. Three bots are then spawned onto
 * team Red, and each is checked for the kit's items in the kit's slots. Bot names are the team
 * name plus a counter, and a bot that already holds one of those names pushes the counter past it.
 * The finally block turns advancedspawn off again and deletes Red.
 */
package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.bot.BotManager;
import tellarix.team.TeamManager;

/** S17: {@code teammass_spawn} puts N kitted bots on a team. */
class MassSpawnTest {

    @Test
    void massSpawnPutsKittedBotsOnTheTeamSkippingTakenNames() {
        try (TestServer s = new TestServer()) {
            s.run("join Alex");
            s.player("Alex").getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
            s.player("Alex").getInventory().setItem(1, new ItemStack(Items.GOLDEN_APPLE, 5));
            // Slot 0 holds a diamond sword and slot 1 holds five golden apples. createkit, run as
            // Alex, saves these as kit pvp.
            s.run("as Alex tellarix createkit pvp");
            assertTrue(s.run("tellarix teammass_spawn Red 3 pvp").contains("Turn this on first"));
            // The refusal happens before anything is created, so no team Red exists yet.
            assertFalse(TeamManager.exists("Red"));
            s.run("tellarix settings advancedspawn on");
            try {
                assertTrue(s.run("tellarix teammass_spawn Red 3 nokit").contains("Kit '§enokit§r' not found."));
                // Red2 is already taken by a plain bot, so the new bots are numbered 1, 3 and 4.
                s.run("tellarix spawn Red2");
                assertTrue(s.run("tellarix teammass_spawn Red 3 pvp").contains("Spawned §f3§r bot(s) on team §eRed§r with kit §epvp§r."));
                List<String> team = List.copyOf(TeamManager.get("Red").getBotNames());
                // The names are compared as an ordered list, so the team's name collection must
                // give them back in spawn order.
                assertEquals(List.of("Red1", "Red3", "Red4"), team);
                for (String n : team) {
                    // Each bot is looked up by name through BotManager. It must have the sword in
                    // slot 0 and all 5 apples in slot 1.
                    ServerPlayer bot = BotManager.resolveTrackedBotPlayer(s.server, n);
                    assertEquals(Items.DIAMOND_SWORD, bot.getInventory().getItem(0).getItem());
                    assertEquals(5, bot.getInventory().getItem(1).getCount());
                }
            } finally {
                s.run("tellarix settings advancedspawn off");
                TeamManager.delete("Red");
            }
        }
    }
}
