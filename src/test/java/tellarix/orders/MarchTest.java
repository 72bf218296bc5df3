/*
 * Tests marching orders by running mod commands against a TestServer and ticking it. The first
 * test sends a team of spawned bots to a point, checks that they arrive and then hold perfectly
 * still, and checks stop and unknown-team replies. It then marches one bot alone and checks that
 * the rest of the team stays put. The second test marches onto players and checks that an allied
 * player is reached without harm while a non-ally is hurt. Each test stops the Red march and
 * deletes Red in a finally block, so a failed assertion does not leave the team for later tests.
 */
package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.march.TeamMarch;
import tellarix.team.TeamManager;

/** S7: a team (or a lone bot) marches to a point or a player, then holds or attacks. */
class MarchTest {

    /**
     * Spawns each bot, then runs teamcreate with addbot for it. The same team name is used once
     * per bot, so the command has to accept a team that already exists.
     */
    private static void team(TestServer s, String team, String... bots) {
        for (String b : bots) {
            s.run("tellarix spawn " + b);
            s.run("tellarix teamcreate " + team + " addbot " + b);
        }
    }

    @Test
    void aTeamMarchesToThePointAndHoldsThere() {
        try (TestServer s = new TestServer()) {
            team(s, "Red", "Bob", "Cid", "Dan");
            assertTrue(s.run("tellarix team march Red to 30 64 10 line").contains("Team §eRed§r is marching to §e30 64 10§r."));
            s.tick(250);
            Vec3 dest = new Vec3(30, 64, 10);
            for (String b : new String[] { "Bob", "Cid", "Dan" }) {
                // Each bot only has to end within 4 blocks of the point, because three bots cannot
                // all stand on the one spot.
                assertTrue(s.player(b).position().distanceTo(dest) < 4, b + " at " + s.player(b).position());
            }
            // Holding means no movement at all: after 40 more ticks, Cid's position must equal the
            // earlier one exactly, not merely be close to it.
            Vec3 held = s.player("Cid").position();
            s.tick(40);
            assertEquals(held, s.player("Cid").position());
            assertTrue(s.run("tellarix team march Red stop").contains("Team §eRed§r stopped marching."));
            // A second stop is answered with a not-marching reply rather than an error.
            assertTrue(s.run("tellarix team march Red stop").contains("Team §eRed§r is not marching."));
            assertTrue(s.run("tellarix team march Blue to 1 64 1").contains("No team named '§eBlue§r'."));

            // A lone bot's march ends once it arrives; the rest of the team stays.
            Vec3 bob = s.player("Bob").position();
            // Without the word team, march orders a single bot.
            assertTrue(s.run("tellarix march Cid to 30 64 30").contains("§fCid§r is marching to §e30 64 30§r."));
            s.tick(150);
            // A lone bot is held to 1.6 blocks of the point, tighter than the 4 blocks allowed for
            // a team.
            assertTrue(s.player("Cid").position().distanceTo(new Vec3(30, 64, 30)) <= 1.6);
            assertEquals(bob, s.player("Bob").position());
            // The lone march already ended on arrival, so stopping it now reports that Cid was not
            // marching.
            assertTrue(s.run("tellarix march Cid stop").contains("§fCid§r was not marching."));
        } finally {
            TeamMarch.stop("Red");
            TeamManager.delete("Red");
        }
    }

    @Test
    void marchersAttackTheFollowedPlayerOnArrivalUnlessAllied() {
        try (TestServer s = new TestServer()) {
            // Autotarget is off so that bots fight only because of the march order. The inner
            // finally turns it back on even when an assertion fails.
            s.run("tellarix settings autotarget off");
            try {
                team(s, "Red", "Bob", "Cid");
                s.run("join Alex 20.5 64 0.5");
                s.run("join Eve 0.5 64 20.5");
                // Eve joins Red as a player, which makes her an ally of Bob and Cid.
                s.run("tellarix teamcreate Red addplayer Eve");
                ServerPlayer alex = s.player("Alex"), eve = s.player("Eve");
                s.run("tellarix team march Red attack Eve");
                s.tick(150);
                assertTrue(s.player("Bob").distanceTo(eve) < 4);
                assertEquals(20f, eve.getHealth(), "an ally is reached but not attacked");
                assertTrue(s.run("tellarix team march Red attack Alex wedge").contains("Team §eRed§r is marching to §eAlex§r to attack."));
                s.tick(150);
                // Any health below the full 20 shows that Alex was hit once the marchers reached
                // him.
                assertTrue(alex.getHealth() < 20f);
            } finally {
                s.run("tellarix settings autotarget on");
            }
        } finally {
            TeamMarch.stop("Red");
            TeamManager.delete("Red");
        }
    }
}
