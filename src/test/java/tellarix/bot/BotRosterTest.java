package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;

/** S2/S3: bots spawned and removed with {@code /tellarix spawn} and {@code /tellarix kill}. */
class BotRosterTest {

    @Test
    void twoSpawnedBotsStandTaggedInTheLevelAndKillingOneLeavesTheOther() {
        TestServer s = new TestServer();
        try (s) {
            s.run("join Alex");
            assertTrue(s.run("as Alex tellarix spawn Bob").contains("[Alex] [TellaRix] Spawned bot §eBob§r."));
            s.run("tellarix spawn Carl");
            s.tick(20);
            for (String name : List.of("Bob", "Carl")) {
                ServerPlayer bot = assertInstanceOf(BotPlayer.class, s.player(name));
                assertTrue(McCompat.tags(bot).contains("tellarix"));
                assertTrue(s.server.overworld().players().contains(bot));
                assertStandsOnTheGround(s, bot);
            }
            assertEquals(List.of("Bob", "Carl"), BotManager.getBotNames());

            assertTrue(s.run("tellarix kill Bob").contains("Removed bot §eBob§r."));
            assertNull(s.player("Bob"));
            assertEquals(List.of("Carl"), BotManager.getBotNames());
            assertEquals(2, s.server.overworld().players().size());
        }
        // Stopping removes the remaining bot too.
        assertEquals(List.of(), BotManager.getBotNames());
        assertEquals(List.of("Alex"), s.server.getPlayerList().getPlayers().stream().map(p -> p.getName().getString()).toList());
    }

    @Test
    void blockedNamesAreRefusedWithTheirReason() {
        try (TestServer s = new TestServer()) {
            s.run("join Alex");
            s.run("tellarix spawn Bob");
            assertTrue(s.run("tellarix spawn bob").contains("Cannot spawn §ebob§r: a bot named bob already exists"));
            assertTrue(s.run("tellarix spawn alex").contains("Cannot spawn §ealex§r: a player named alex is online"));
            assertTrue(s.run("tellarix spawn Name_Of_17_Chars_").contains("a bot name is 1 to 16 letters, digits or _"));
            assertTrue(s.run("tellarix kill Alex").contains("§eAlex§r is not a bot."));
            assertEquals(List.of("Bob"), BotManager.getBotNames());
        }
    }

    @Test
    void advancedSpawnNeedsTheSettingAndPlacesAKittedBotAtThePosition() {
        try (TestServer s = new TestServer()) {
            s.run("join Alex");
            s.player("Alex").getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            s.run("as Alex tellarix createkit duel");
            assertTrue(s.run("tellarix spawn Dan 5 70 5 duel").contains("Turn this on first"));
            s.run("tellarix settings advancedspawn on");
            try {
                assertTrue(s.run("tellarix spawn Dan 5 70 5 duel").contains("Spawned bot §eDan§r with kit §eduel§r."));
                ServerPlayer dan = s.player("Dan");
                assertEquals(new Vec3(5, 70, 5), dan.position());
                assertTrue(dan.getInventory().getItem(0).is(Items.IRON_SWORD));
                assertStandsOnTheGround(s, dan);
            } finally {
                s.run("tellarix settings advancedspawn off");
            }
        }
    }

    /** Bots jump while they fight, so this waits for the bot to touch down: on the flat ground, at y = 64. */
    private static void assertStandsOnTheGround(TestServer s, ServerPlayer bot) {
        for (int i = 0; i < 40 && !bot.onGround(); i++) s.tick(1);
        assertTrue(bot.onGround());
        assertEquals(64.0, bot.getY(), 1e-9);
    }
}
