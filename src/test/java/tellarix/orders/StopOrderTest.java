package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/** Issue 10: {@code stop <bots>} drops every order a bot has and halts it. */
class StopOrderTest {

    @Test
    void aStoppedBotDropsItsTargetFollowAndPathAndStandsStill() {
        try (TestServer s = new TestServer()) {
            // Autotarget off, so only the orders given here move Bob.
            s.run("tellarix settings autotarget off");
            try {
                s.run("join Alex 0.5 64 0.5");
                ServerPlayer alex = s.player("Alex");
                // Alex moves only to lay the path points 20 blocks west, at z 0.5 and then z 20.5.
                alex.setPos(new Vec3(-20.5, 64, 0.5));
                s.run("as Alex tellarix path create far");
                alex.setPos(new Vec3(-20.5, 64, 20.5));
                s.run("as Alex tellarix path add far");
                s.run("tellarix path mode far loop");
                // Alex ends 20 blocks east. Follow and target pull Bob away from the path, and any
                // one of them would move him.
                alex.setPos(new Vec3(20.5, 64, 0.5));
                s.run("as Alex tellarix spawn Bob");
                ServerPlayer bob = s.player("Bob");
                // Bob spawns where Alex stands, so he is put back at the origin.
                bob.setPos(new Vec3(0.5, 64, 0.5));
                // Each order alone would move Bob: Alex and the path are 20 blocks off either way.
                s.run("tellarix path assign far Bob");
                s.run("tellarix follow Bob Alex");
                s.run("tellarix target Bob Alex");
                s.tick(10);
                assertTrue(bob.position().distanceTo(new Vec3(0.5, 64, 0.5)) > 1, "Bob set off");

                assertTrue(s.run("tellarix stop Bob").contains("§fBob§r stopped."));
                // Five ticks let his leftover motion settle before the resting position is taken.
                s.tick(5);
                Vec3 at = bob.position();
                s.tick(60);
                // Over 60 ticks Bob must move less than 0.1 block, so no order is left running.
                assertTrue(bob.position().distanceTo(at) < 0.1, "Bob moved from " + at + " to " + bob.position());
            } finally {
                // Runs even on failure, so the saved path and the autotarget setting do not reach
                // other tests.
                s.run("tellarix path delete far");
                s.run("tellarix settings autotarget on");
            }
        }
    }
}
