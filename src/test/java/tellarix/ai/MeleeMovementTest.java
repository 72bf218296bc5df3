package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/**
 * The melee movement helpers in one fight: ApproachStyle (the opening walk weaves),
 * StrafeController (the bot circles in melee), WTapController (sprint let go after a hit) and
 * SwingReach (no swing beyond the attackrange setting). None of them has an off switch.
 */
class MeleeMovementTest {

    @Test
    void aSwordBotWeavesInCirclesTapsSprintAndSwingsOnlyWithinItsReach() {
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings attackrange 2");
                s.run("tellarix settings retreat off");
                s.run("tellarix spawn Bob");
                ServerPlayer bob = s.player("Bob");
                bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
                // At 3 HP the bot starts no combos, which walk straight at the target.
                bob.setHealth(3f);
                s.run("join Alex 14 64 0");
                ServerPlayer alex = s.player("Alex");
                // Bare targets are rushed head-on; an armoured one gets the opening walk.
                alex.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
                alex.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
                alex.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));

                double weave = 0;
                // lastHit and lastTapped start at -100 so no tap counts before the first hit; once
                // they are equal, that hit's tap has been counted.
                int hits = 0, tapped = 0, sideways = 0, lastHit = -100, lastTapped = -100;
                float health = alex.getHealth();
                for (int t = 0; t < 400; t++) {
                    s.tick(1);
                    double dist = bob.distanceTo(alex);
                    if (alex.getHealth() < health) {
                        hits++;
                        lastHit = t;
                        assertTrue(dist <= 2.0, "hit from " + dist);
                    }
                    // Alex is refilled below 12 so he lives through all 400 ticks. The refill
                    // comes after the drop check and resets health, so it never reads as a hit.
                    if (alex.getHealth() < 12f) alex.setHealth(20f);
                    health = alex.getHealth();
                    // Measured only before the first hit, so circling in melee does not count as
                    // the opening weave.
                    if (hits == 0) weave = Math.max(weave, Math.abs(bob.getZ() - alex.getZ()));
                    // A tap is sprint off within 4 ticks after a hit, counted at most once per
                    // hit.
                    if (t > lastHit && t - lastHit <= 4 && lastTapped != lastHit && !bob.isSprinting()) {
                        tapped++;
                        lastTapped = lastHit;
                    }
                    if (hits > 0 && dist < 3.5 && bob.onGround()) {
                        double dx = alex.getX() - bob.getX(), dz = alex.getZ() - bob.getZ();
                        // Sideways speed is the velocity crossed with the unit vector to Alex.
                        // With dx 2, dz 0 and velocity x 0, z 0.1: across = (0 - 0.1*2)/2 = -0.1,
                        // which counts.
                        double across = (bob.getDeltaMovement().x * dz - bob.getDeltaMovement().z * dx) / Math.hypot(dx, dz);
                        if (Math.abs(across) > 0.03) sideways++;
                    }
                }
                assertTrue(weave > 0.5, "opening walk off the straight line by " + weave);
                assertTrue(hits >= 5, hits + " hits");
                assertTrue(sideways >= 10, sideways + " ticks circling");
                // Integer halving: 5 hits need 2 taps.
                assertTrue(tapped >= hits / 2, tapped + " of " + hits + " hits followed by a sprint release");
            } finally {
                s.run("tellarix settings attackrange default");
                s.run("tellarix settings retreat on");
            }
        }
    }
}
