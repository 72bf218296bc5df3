package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;

/** Issue 7: local pathing round walls, cobweb detection, idle wandering and the water-bucket clutch. */
class HelpersTest {

    private static void stone(Level level, int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @Test
    void aFollowerWalksRoundAWall() {
        try (TestServer s = new TestServer()) {
            s.run("tellarix settings autotarget off");
            try {
                s.run("join Alex 8.5 64 0.5");
                // Yaw -90 faces +X, toward Alex at x 8.5.
                TellaRixApi.spawnBot(s.server, "Bob", new Vec3(0.5, 64, 0.5), -90f, "minecraft:overworld");
                ServerPlayer bob = s.player("Bob");
                Level level = bob.level();
                // A wall three high across the straight line, open five blocks either side.
                for (int z = -4; z <= 4; z++) for (int y = 64; y <= 66; y++) stone(level, 4, y, z);
                s.run("tellarix follow Bob Alex");
                s.tick(300);
                // The wall stands at x 4, z -4 to 4. An x over 5 means Bob is past the wall block,
                // which spans 4 to 5.
                assertTrue(bob.getX() > 5 && bob.distanceTo(s.player("Alex")) < 3.5, "Bob at " + bob.position());
            } finally {
                s.run("tellarix settings autotarget on");
            }
        }
    }

    @Test
    void aBotCaughtInAWebAtHeadHeightCutsItButIgnoresOneBesideIt() {
        try (TestServer s = new TestServer()) {
            TellaRixApi.spawnBot(s.server, "Bob", new Vec3(0.5, 64, 0.5), 0f, "minecraft:overworld");
            Level level = s.player("Bob").level();
            // Bob's 0.6-wide box at x 0.5 covers block x 0 only, from feet block 64 to head block
            // 65. The web at (0, 65, 0) touches him, and the one at x 1 does not.
            BlockPos head = new BlockPos(0, 65, 0), beside = new BlockPos(1, 64, 0);
            level.setBlock(head, Blocks.COBWEB.defaultBlockState(), 3);
            level.setBlock(beside, Blocks.COBWEB.defaultBlockState(), 3);
            s.tick(100);
            assertFalse(level.getBlockState(head).is(Blocks.COBWEB), "the web Bob stands in is cut");
            assertTrue(level.getBlockState(beside).is(Blocks.COBWEB), "a web Bob does not touch stays");
        }
    }

    @Test
    void aWanderingBotTakesAStepUnderAnOverhangForAWallAndTurnsAway() {
        try (TestServer s = new TestServer()) {
            s.run("tellarix settings wander on");
            try {
                TellaRixApi.spawnBot(s.server, "Bob", new Vec3(0.5, 64, 0.5), 0f, "minecraft:overworld");
                ServerPlayer bob = s.player("Bob");
                // Ringed by one-block steps, each with stone two above it: no way out.
                for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                    // The ring sits at distance 2, with a step at 64 and stone at 66. A bot 1.8
                    // tall standing on a step would reach into the stone above.
                    if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
                        stone(bob.level(), x, 64, z);
                        stone(bob.level(), x, 66, z);
                    }
                }
                s.tick(100);
                // Pressed against a step it would stay put; turned away it walks on to another.
                Vec3 at = bob.position();
                double moved = 0;
                for (int i = 0; i < 1000; i++) {
                    s.tick(1);
                    // The largest distance from where Bob stood after settling, over 1000 ticks.
                    moved = Math.max(moved, bob.position().distanceTo(at));
                }
                assertTrue(moved > 0.5, "moved " + moved);
            } finally {
                s.run("tellarix settings wander off");
            }
        }
    }

    @Test
    void aClutchRolledOnAFallTooFastToPutTheWaterDownGivesTheHeldSlotBack() {
        try (TestServer s = new TestServer()) {
            TellaRixApi.spawnBot(s.server, "Bob", new Vec3(0.5, 64, 0.5), 0f, "minecraft:overworld");
            ServerPlayer bob = s.player("Bob");
            bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
            bob.getInventory().setItem(1, new ItemStack(Items.WATER_BUCKET));
            // Thrown down at 3 blocks a tick from 8.5 up, Bob is 2.5 up when the clutch is rolled
            // and on the ground a tick later. The roll comes up 7 times in 10, so ten falls.
            for (int fall = 0; fall < 10; fall++) {
                // Five ticks between falls for the previous landing to settle.
                s.tick(5);
                // Health is restored before each fall so that ten landings cannot kill Bob.
                bob.setHealth(20f);
                // 72.5 is 8.5 above the ground at 64.
                bob.setPos(0.5, 72.5, 0.5);
                bob.setDeltaMovement(new Vec3(0, -3, 0));
                s.tick(4);
                assertTrue(bob.onGround());
                // The bucket is still in slot 1, and the held slot is back on the sword in slot 0.
                assertTrue(bob.getInventory().getItem(1).is(Items.WATER_BUCKET));
                assertEquals(0, bob.getInventory().selected, "fall " + fall);
            }
        }
    }
}
