package tellarix.bot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.fakeplayer.bot.BotPlayer;

/** S26: bots kept over a restart ({@code botdontleave}) and after a death ({@code botleaveondeath}). */
class BotLifeTest {

    @Test
    void withBotDontLeaveBotsComeBackAfterARestartWhereTheyWereWithGearAndHealth() {
        TestServer first = new TestServer();
        Vec3 at;
        try (first) {
            first.run("tellarix settings botdontleave on");
            first.run("tellarix spawn Bob");
            first.tick(5);
            ServerPlayer bob = first.player("Bob");
            bob.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
            bob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            bob.setHealth(13f);
            at = bob.position();
        } finally {
            tellarix.BotSettings.botDontLeave = false;
        }
        assertNull(first.player("Bob"));

        // The setting comes back from the folder's settings file.
        try (TestServer again = new TestServer(first.dir)) {
            again.tick(1);
            ServerPlayer bob = assertInstanceOf(BotPlayer.class, again.player("Bob"));
            assertEquals(at, bob.position());
            assertEquals(13f, bob.getHealth());
            assertTrue(bob.getInventory().getItem(0).is(Items.IRON_SWORD));
            assertTrue(bob.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET));
            assertEquals(List.of("Bob"), BotManager.getBotNames());
            again.run("tellarix settings botdontleave off");
        } finally {
            tellarix.BotSettings.botDontLeave = false;
        }
        assertFalse(Files.exists(first.dir.resolve("tellarix_bots.json")));
    }

    @Test
    void aKilledBotRespawnsUnlessBotLeaveOnDeathIsOn() {
        try (TestServer s = new TestServer()) {
            s.run("join Alex");
            s.run("tellarix spawn Bob");
            s.run("tellarix settings botleaveondeath off");
            try {
                ServerPlayer dead = killedByAlex(s, "Bob");
                s.tick(25);
                ServerPlayer back = s.player("Bob");
                assertNotSame(dead, back);
                assertTrue(back.isAlive() && dead.isRemoved());
                assertEquals(List.of("Bob"), BotManager.getBotNames());

                s.run("tellarix settings botleaveondeath on");
                killedByAlex(s, "Bob");
                s.tick(2);
                assertNull(s.player("Bob"));
                assertEquals(List.of(), BotManager.getBotNames());
            } finally {
                s.run("tellarix settings botleaveondeath on");
            }
        }
    }

    /** Alex hits the bot with a sword until it dies (the player attack path). */
    static ServerPlayer killedByAlex(TestServer s, String name) {
        ServerPlayer alex = s.player("Alex");
        ServerPlayer bot = s.player(name);
        alex.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
        for (int i = 0; i < 10 && bot.isAlive(); i++) {
            s.tick(12);
            alex.attack(bot);
        }
        assertFalse(bot.isAlive());
        return bot;
    }
}
