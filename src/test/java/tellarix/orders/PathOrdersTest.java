/*
 * Tests patrol paths. The helper build stands Alex at each point in turn and issues create and
 * then add, so the path records his positions in order. The helper passes ticks the server one
 * tick at a time and records which points a bot reaches. One test checks pingpong order, then
 * damages the saved paths file and restarts on the same directory to show that the path still
 * loads. Another test runs a once path and a loop path side by side. A third test checks the
 * refusals for bad names, indexes, modes and walk types. Each test deletes its paths at the end.
 */
package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;
import tellarix.path.PathManager;

/** S6: paths built where a player stands, walked by bots, kept across a restart. */
class PathOrdersTest {

    /** Builds {@code name} from where Alex stands at each point, then Alex leaves. */
    private static void build(TestServer s, String name, String mode, Vec3... points) {
        // Alex joins at the start of build and leaves at the end, so build can be called several
        // times on one server.
        s.run("join Alex");
        ServerPlayer alex = s.player("Alex");
        for (int i = 0; i < points.length; i++) {
            alex.setPos(points[i]);
            // Only the first point uses create and the rest use add, so the points keep the order
            // of the array.
            s.run("as Alex tellarix path " + (i == 0 ? "create " : "add ") + name);
        }
        s.run("tellarix path mode " + name + " " + mode);
        s.run("leave Alex");
    }

    /** The indexes of the points the bot comes within 1.6 blocks of, in order, repeats dropped. */
    private static List<Integer> passes(TestServer s, String bot, int ticks, Vec3... points) {
        List<Integer> seen = new ArrayList<>();
        // Positions are checked after every single tick. With larger steps, a bot could pass
        // within 1.6 blocks of a point and move away again unseen.
        for (int t = 0; t < ticks; t++) {
            s.tick(1);
            for (int i = 0; i < points.length; i++) {
                // A point is recorded only when it differs from the last one recorded. Staying
                // near a point for many ticks therefore counts once, but coming back after
                // visiting another point counts again.
                if (s.player(bot).position().distanceTo(points[i]) <= 1.6
                        && (seen.isEmpty() || seen.get(seen.size() - 1) != i)) seen.add(i);
            }
        }
        return seen;
    }

    @Test
    void anAssignedBotWalksThePointsInPingpongOrderAndThePathSurvivesARestart() throws IOException {
        Vec3[] pts = { new Vec3(0.5, 64, 0.5), new Vec3(10.5, 64, 0.5), new Vec3(10.5, 64, 10.5) };
        // This server is not opened in try-with-resources, because it has to be closed partway
        // through so that its saved file can be checked and edited before the restart.
        TestServer s = new TestServer();
        build(s, "patrol", "pingpong", pts);
        s.run("tellarix spawn Bob");
        assertTrue(s.run("tellarix path assign patrol Bob").contains("§fBob§r is now walking §epatrol§r."));
        // Pingpong over points 0, 1 and 2 goes out and comes back: 0, 1, 2, then 1, 0, then 1
        // again. Only the first six passes are compared.
        assertEquals(List.of(0, 1, 2, 1, 0, 1), passes(s, "Bob", 400, pts).subList(0, 6));
        s.close();
        assertTrue(s.dir.resolve("tellarix_paths.json").toFile().isFile());

        // patrol is dropped from PathManager here, so after the restart the path can only come
        // from the file.
        PathManager.delete("patrol");
        // A damaged entry ahead of it in the file is skipped; the paths after it still load.
        Files.writeString(s.dir.resolve("tellarix_paths.json"),
                Files.readString(s.dir.resolve("tellarix_paths.json")).replaceFirst("\\{", "{\"broken\": {},"));
        try (TestServer again = new TestServer(s.dir)) {
            String info = again.run("tellarix path info patrol");
            // The reply must report three points, pingpong mode, and a third point at 10.5 64.0
            // 10.5, which is the last position build used.
            assertTrue(info.contains("§f3§r points") && info.contains("mode §fpingpong") && info.contains("3.§r 10.5 64.0 10.5"), info);
            again.run("tellarix path delete patrol");
        }
    }

    @Test
    void aOncePathEndsAtItsLastPointAndALoopGoesRoundAgain() {
        Vec3[] once = { new Vec3(0.5, 64, 0.5), new Vec3(8.5, 64, 0.5) };
        Vec3[] loop = { new Vec3(0.5, 64, 20.5), new Vec3(8.5, 64, 20.5), new Vec3(8.5, 64, 28.5) };
        try (TestServer s = new TestServer()) {
            build(s, "there", "once", once);
            build(s, "round", "loop", loop);
            s.run("tellarix spawn Bob");
            // Cid is spawned through the API directly on the first loop point, so his walk starts
            // there. Bob is spawned by command.
            TellaRixApi.spawnBot(s.server, "Cid", loop[0], 0f, "minecraft:overworld");
            s.run("tellarix path assign there Bob");
            s.run("tellarix path assign round Cid");
            assertEquals(List.of(0, 1, 2, 0, 1), passes(s, "Cid", 300, loop).subList(0, 5));
            // By the time Cid has made five passes, Bob must be standing at the last point of his
            // path.
            assertTrue(s.player("Bob").position().distanceTo(once[1]) <= 1.6, "Bob stays at the end");
            // The legs measure 8 and 8, and the way back from 8.5 28.5 to 0.5 20.5 measures about
            // 11.3. That makes about 27.3 in total, shown as 27.
            assertTrue(s.run("tellarix path info round").contains("§f27§r blocks"), "a loop's length counts the way back");
            s.run("tellarix path delete there");
            s.run("tellarix path delete round");
        }
    }

    @Test
    void pathCommandsRefuseWhatTheyCannotDo() {
        try (TestServer s = new TestServer()) {
            // The reply to removepoint shows that p, created from the console, has exactly one
            // point.
            s.run("tellarix path create p");
            // Path names clash regardless of case, so P is refused because p exists.
            assertTrue(s.run("tellarix path create P").contains("already exists"));
            assertTrue(s.run("tellarix path add nope").contains("No path called §enope"));
            // Point numbers start at 1, so with one point only 1 is valid.
            assertTrue(s.run("tellarix path removepoint p 2").contains("§ep§r has points 1–1."));
            assertTrue(s.run("tellarix path mode p sideways").contains("Mode is §eonce§r, §eloop§r or §epingpong§r."));
            assertTrue(s.run("tellarix path walk p crawl").contains("Walk type is"));
            s.run("tellarix spawn Bob");
            assertTrue(s.run("tellarix path assign nope Bob").contains("No path called §enope"));
            assertTrue(s.run("tellarix path stop Bob").contains("§fBob§r was not on a path."));
            assertTrue(s.run("tellarix path delete p").contains("Deleted path §ep§r."));
            assertTrue(s.run("tellarix path list").contains("No paths yet."));
        }
    }
}
