package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;

/** S5: follow and look orders, given on the console and through the API. */
class FollowLookTest {

    private static double flat(ServerPlayer p, double x, double z) {
        // Horizontal distance only; height is ignored.
        return Math.hypot(p.getX() - x, p.getZ() - z);
    }

    @Test
    void followersKeepTheirLineSlotsAsTheLeaderMovesAndALookerFacesItsTarget() {
        try (TestServer s = new TestServer()) {
            // Bob, idle once unfollowed, must not go for Alex.
            s.run("tellarix settings autotarget off");
            // Autotarget is restored even if follow fails, so later tests see it on.
            try {
                follow(s);
            } finally {
                s.run("tellarix settings autotarget on");
            }
        }
    }

    private static void follow(TestServer s) {
        s.run("join Alex 0.5 64 0.5");
        s.run("as Alex tellarix spawn Bob");
        s.run("as Alex tellarix spawn Cid");
        assertTrue(s.run("tellarix follow Bob Alex line").contains("§fBob§r now follows §eAlex§r in a line."));
        s.run("tellarix follow Cid Alex line");
        ServerPlayer alex = s.player("Alex"), bob = s.player("Bob"), cid = s.player("Cid");
        // Alex faces +Z: a line stands abreast 2 blocks behind, 2 blocks apart.
        alex.setPos(new Vec3(20.5, 64, 0.5));
        s.tick(120);
        // Bob, the first follower, takes the slot at x - 1 and Cid the one at x + 1, both 2 blocks
        // behind at z - 2.
        assertTrue(flat(bob, 19.5, -1.5) < 1.2, "Bob at " + bob.position());
        assertTrue(flat(cid, 21.5, -1.5) < 1.2, "Cid at " + cid.position());

        // A look order stops Cid where it is, facing Alex; cleared, Cid follows again.
        TellaRixApi.lookAt("Cid", "Alex");
        // While looking, Cid stays in its old slot even though Alex moves 20 blocks on.
        alex.setPos(new Vec3(20.5, 64, 20.5));
        s.tick(40);
        assertTrue(flat(cid, 21.5, -1.5) < 1.2);
        // Yaw follows atan2(-dx, dz) in degrees, checked to within half a degree.
        assertEquals(Math.toDegrees(Math.atan2(-(alex.getX() - cid.getX()), alex.getZ() - cid.getZ())), cid.getYRot(), 0.5);
        TellaRixApi.clearLookAt("Cid");
        s.run("tellarix unfollow Bob");
        s.tick(120);
        // With Bob unfollowed, Cid is the only follower and takes the single slot 2 blocks
        // straight behind Alex.
        assertTrue(flat(cid, 20.5, 18.5) < 1.2, "alone in the line, Cid stands right behind: " + cid.position());
        assertTrue(bob.distanceTo(alex) > 10, "Bob no longer follows");
    }
}
