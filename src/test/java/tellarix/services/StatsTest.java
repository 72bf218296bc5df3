package tellarix.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import statsreceiver.StatsReceiver;
import tellarix.BotSettings;
import tellarix.TestServer;
import tellarix.stats.Stats;

// Stats notes a post's answer later, on an HTTP client thread, into static fields. The back-off
// test waits for its own answer, so it runs first: the posting test's answer may land after its end.
@TestMethodOrder(MethodOrderer.MethodName.class)
class StatsTest {

    private StatsReceiver receiver;
    private TestServer s;

    @AfterEach
    void tearDown() {
        s.close();
        receiver.stop();
        System.clearProperty("tellarix.statsUrl");
        // The stats switch and the counters are static, so each test starts from none.
        BotSettings.statsEnabled = false;
        Stats.clear();
    }

    private void start() throws Exception {
        Stats.clear();
        receiver = new StatsReceiver(0);
        // The URL uses port() read after construction, so it names the port the receiver actually
        // holds.
        System.setProperty("tellarix.statsUrl", "http://127.0.0.1:" + receiver.port() + "/stats");
        // The property is set before the server is made, so the first post goes to this receiver.
        s = new TestServer();
        s.run("join Alex");
    }

    @Test
    void commandsAreCountedAndPosted() throws Exception {
        start();
        s.run("tellarix teamskin list");   // stats still off: not counted
        s.run("tellarix settings stats on");
        s.run("tellarix settings list");
        s.run("as Alex tellarix settings stats");
        s.run("as Alex tellarix spawn Bob");
        // Bob fights Alex with webs at hand.
        s.player("Bob").getInventory().setItem(1, new ItemStack(Items.COBWEB, 16));
        // 1200 ticks is one minute at 20 ticks per second: one post interval.
        s.tick(1200);
        // poll gives null after 20 s if nothing arrived, and parsing then fails the test.
        JsonObject post = JsonParser.parseString(receiver.posts.poll(20, TimeUnit.SECONDS)).getAsJsonObject();
        // The command that turned stats on is not counted: only settings list, settings stats and
        // spawn are.
        assertEquals(JsonParser.parseString("{\"settings\":2,\"spawn\":1}"), post.get("commands"));
        JsonObject totals = post.getAsJsonObject("totals");
        assertEquals(1, totals.get(Stats.BOTS_SPAWNED).getAsInt());
        assertTrue(totals.get(Stats.DAMAGE_DEALT).getAsInt() > 0);
        assertTrue(totals.get(Stats.WEBS_PLACED).getAsInt() > 0);
        assertEquals(1, post.getAsJsonObject("gauges").get("bots_online").getAsInt());
    }

    @Test
    void aFailedPostBacksOff() throws Exception {
        start();
        s.run("tellarix settings stats on");
        // The port is kept so that a receiver can be reopened on the same address.
        int port = receiver.port();
        receiver.stop();
        s.tick(1200);
        // The failure is noted on a client thread, so the test waits up to 200 × 100 ms = 20 s for
        // it.
        for (int i = 0; i < 200 && Stats.failureCount() == 0; i++) Thread.sleep(100);
        assertEquals(1, Stats.failureCount());
        // The next interval falls inside the minute of back-off, so nothing is posted.
        receiver = new StatsReceiver(port);
        s.tick(1200);
        // Two seconds with no post shows the back-off held.
        assertNull(receiver.posts.poll(2, TimeUnit.SECONDS));
    }
}
