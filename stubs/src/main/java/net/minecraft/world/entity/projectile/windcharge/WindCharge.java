// Stand-in for Minecraft: a thrown wind charge; where it lands it bursts, pushing living entities nearby away.
package net.minecraft.world.entity.projectile.windcharge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WindCharge extends Entity {
    /** Entities whose feet are within this many blocks of the burst are pushed. */
    private static final double RADIUS = 2.0;
    /** The push right at the burst, in blocks per tick; it falls off to nothing at RADIUS. */
    private static final double PUSH = 1.2;

    public WindCharge(Level level, LivingEntity owner) {
        super(EntityType.WIND_CHARGE, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setDeltaMovement(owner.getLookAngle().scale(1.5));
    }

    /** Flies with gravity until it hits a block, then bursts. */
    @Override
    public void tick() {
        super.tick();
        if (!onGround() && !horizontalCollision) return;
        Vec3 at = position();
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, new AABB(at.subtract(RADIUS, RADIUS, RADIUS), at.add(RADIUS, RADIUS, RADIUS)))) {
            double d = e.position().distanceTo(at);
            if (d > RADIUS) continue;
            // Away from the burst, measured to the eyes so one right under the feet pushes straight up.
            Vec3 away = e.getEyePosition().subtract(at).normalize().scale(PUSH * (1.0 - d / RADIUS));
            e.push(away.x, away.y, away.z);
        }
        discard();
    }
}
