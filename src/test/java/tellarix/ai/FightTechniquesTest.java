package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/**
 * Fight techniques: SwapTechniques' mace swap, TunnelController digging to a walled-in target and
 * ScaffoldController bridging to one across a gap.
 */
class FightTechniquesTest {

    private static ServerPlayer bot(TestServer s, ItemStack second) {
        s.run("tellarix spawn Bob");
        ServerPlayer bob = s.player("Bob");
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        // Slot 0 holds the sword and slot 1 the item under test.
        bob.getInventory().setItem(1, second);
        return bob;
    }

    /** The mace of a sword bot that fought Alex (joined at x = 6.5) for 80 ticks. */
    private static ItemStack maceAfterAFight(TestServer s) {
        ServerPlayer bob = bot(s, new ItemStack(Items.MACE));
        s.run("join Alex 6.5 64 0.5");
        s.tick(80);
        // Proves a fight took place, so an unworn mace means no swap rather than no hits.
        assertTrue(s.player("Alex").getHealth() < 20f);
        // The sword is back in hand after the swap.
        assertTrue(bob.getMainHandItem().is(Items.DIAMOND_SWORD));
        return bob.getInventory().getItem(1);
    }

    @Test
    void theMaceSwapHitsWithTheMaceWhileTheSwordStaysInHand() {
        try (TestServer s = new TestServer()) {
            // Jump hits on the way down are delivered by the mace, which wears.
            assertTrue(maceAfterAFight(s).getDamageValue() > 0);
        }
        // A fresh server, so the second mace starts unworn.
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques mace-swap off");
                assertEquals(0, maceAfterAFight(s).getDamageValue());
            } finally {
                // Turned back on even when the assertion fails, so later tests see the swap
                // enabled.
                s.run("tellarix techniques mace-swap on");
            }
        }
    }

    /** Alex inside a closed stone box; how many of its blocks a bot with {@code tool} breaks in 300 ticks. */
    private static int dugOutOfTheBox(ItemStack tool) {
        try (TestServer s = new TestServer()) {
            bot(s, tool);
            s.run("join Alex 10.5 64 0.5");
            Level level = s.player("Alex").level();
            int walls = 0;
            // Walls at x 8 and 12 and at z -2 and 2, plus a roof at y 66 and no floor. That is 75
            // blocks less a 3 by 2 by 3 inside, or 57, around Alex at block (10, 64, 0).
            for (int x = 8; x <= 12; x++) for (int y = 64; y <= 66; y++) for (int z = -2; z <= 2; z++) {
                if (x == 8 || x == 12 || z == -2 || z == 2 || y == 66) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                    walls++;
                }
            }
            s.tick(300);
            int left = 0;
            for (int x = 8; x <= 12; x++) for (int y = 64; y <= 66; y++) for (int z = -2; z <= 2; z++) {
                if (level.getBlockState(new BlockPos(x, y, z)).is(Blocks.STONE)) left++;
            }
            // Blocks broken: the stone placed less what is still stone.
            return walls - left;
        }
    }

    @Test
    void aWalledInTargetIsDugToOnlyWithAPickaxe() {
        assertTrue(dugOutOfTheBox(new ItemStack(Items.DIAMOND_PICKAXE)) > 0);
        // Stone is too hard for a bare hand: no tunnel.
        assertEquals(0, dugOutOfTheBox(new ItemStack(Items.BREAD)));
    }

    @Test
    void aMoonwalkBridgeCrossesAGapToTheTarget() {
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings bridgemode moonwalk");
                ServerPlayer bob = bot(s, new ItemStack(Items.OBSIDIAN, 64));
                // A trench 3 deep and 5 wide between Bob (at x = 0) and Alex, too long to walk round.
                Level level = bob.level();
                for (int x = 1; x <= 5; x++) for (int y = 61; y <= 63; y++) for (int z = -30; z <= 30; z++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                s.run("join Alex 7.5 64 0.5");
                boolean across = false;
                // Up to 60 ticks, stopping as soon as Bob is across.
                for (int i = 0; i < 60 && !across; i++) {
                    s.tick(1);
                    // A y of 64 or more rules out Bob having dropped into the trench, whose floor
                    // is at 61.
                    across = bob.getX() > 5.5 && bob.getY() >= 64;
                }
                assertTrue(across, "Bob at " + bob.position());
            } finally {
                // Ninja mode is put back even when the test fails.
                s.run("tellarix settings bridgemode ninja");
            }
        }
    }
}
