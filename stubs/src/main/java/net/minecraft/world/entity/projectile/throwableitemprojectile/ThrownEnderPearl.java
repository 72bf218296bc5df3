// Stand-in for Minecraft: a thrown ender pearl; where it lands (floor or wall) its thrower is teleported.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ThrownEnderPearl extends Entity {
    private final LivingEntity owner;

    public ThrownEnderPearl(Level level, LivingEntity owner) {
        super(EntityType.ENDER_PEARL, level);
        this.owner = owner;
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setDeltaMovement(owner.getLookAngle().scale(1.5));
    }

    /** Flies with gravity until it hits a block, then moves its thrower there. */
    @Override
    public void tick() {
        super.tick();
        if (!onGround() && !horizontalCollision) return;
        if (owner.isAlive() && owner.level() == level()) {
            owner.setPos(position());
            // Unlike Minecraft, the landing deals the thrower no damage.
            owner.fallDistance = 0;
        }
        discard();
    }
}
