package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;

/** Issue 7: local pathing round walls and cobweb detection. */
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
                TellaRixApi.spawnBot(s.server, "Bob", new Vec3(0.5, 64, 0.5), -90f, "minecraft:overworld");
                ServerPlayer bob = s.player("Bob");
                Level level = bob.level();
                // A wall three high across the straight line, open five blocks either side.
                for (int z = -4; z <= 4; z++) for (int y = 64; y <= 66; y++) stone(level, 4, y, z);
                s.run("tellarix follow Bob Alex");
                s.tick(300);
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
            BlockPos head = new BlockPos(0, 65, 0), beside = new BlockPos(1, 64, 0);
            level.setBlock(head, Blocks.COBWEB.defaultBlockState(), 3);
            level.setBlock(beside, Blocks.COBWEB.defaultBlockState(), 3);
            s.tick(100);
            assertFalse(level.getBlockState(head).is(Blocks.COBWEB), "the web Bob stands in is cut");
            assertTrue(level.getBlockState(beside).is(Blocks.COBWEB), "a web Bob does not touch stays");
        }
    }
}
