// Stand-in for Minecraft: an explosion hurts living entities nearby, less with distance (blocks stay).
package net.minecraft.world.level;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Explosion {
    private Explosion() {}

    public static void explode(Level level, Entity causing, Vec3 at, float power) {
        double reach = power * 2.0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at.subtract(reach, reach, reach), at.add(reach, reach, reach)))) {
            double d = e.position().distanceTo(at) / reach;
            // Damage falls off linearly and ignores cover, unlike Minecraft's exposure-weighted
            // quadratic falloff.
            if (d <= 1.0) e.hurt(new DamageSource("explosion", causing), (float) ((1.0 - d) * 7.0 * reach + 1.0));
        }
    }
}
