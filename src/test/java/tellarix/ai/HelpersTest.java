package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TellaRix;
import tellarix.TestServer;
import tellarix.api.TellaRixApi;
import tellarix.fakeplayer.bot.pathing.PathFinder;
import tellarix.fakeplayer.bot.pathing.PathSettings;
import tellarix.util.VexLog;

/** Issue 7: local pathing round walls, cobweb detection, and the gamelogs gate. */
class HelpersTest {

    private static void stone(Level level, int x, int y, int z) {
        level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @Test
    void aFollowerWalksRoundAWallButNoPathLeavesAClosedBox() {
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

                // Walls stop a body whatever the planner says, so a shut-in bot staying put would not
                // show the search refusing the box: the search is asked directly, as LocalPlanner asks it.
                TellaRixApi.spawnBot(s.server, "Cid", new Vec3(20.5, 64, 20.5), 0f, "minecraft:overworld");
                ServerPlayer cid = s.player("Cid");
                Vec3 goal = new Vec3(26.5, 64, 20.5);
                BlockPos cell = cid.blockPosition();
                assertFalse(PathFinder.findPath(level, cell, goal, new PathSettings(), cid, 1500).isEmpty());
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int y = 64; y <= 66; y++)
                    if (dx != 0 || dz != 0 || y == 66) stone(level, 20 + dx, y, 20 + dz);
                assertEquals(0, PathFinder.findPath(level, cell, goal, new PathSettings(), cid, 1500).size());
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

    @Test
    void eachGamelogsValueLetsThroughOnlyItsLines() {
        PrintStream err = System.err;
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (TestServer s = new TestServer()) {
            System.setErr(new PrintStream(got, true, StandardCharsets.UTF_8));
            try {
                for (String value : new String[] {"detailed", "brief", "simple"}) {
                    s.run("tellarix settings gamelogs " + value);
                    VexLog.detail(TellaRix.LOGGER, "detail at {}", value);
                    VexLog.brief(TellaRix.LOGGER, "brief at {}", value);
                }
            } finally {
                System.setErr(err);
                s.run("tellarix settings gamelogs brief");
            }
        }
        String log = got.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("detail at detailed") && log.contains("brief at detailed") && log.contains("brief at brief"), log);
        assertFalse(log.contains("detail at brief") || log.contains("at simple"), log);
    }
}
