// Stand-in for Minecraft: a thrown splash potion; on impact it applies its potion around the hit.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ThrownSplashPotion extends net.minecraft.world.entity.Entity {
    private final ItemStack item;

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack item) {
        super(EntityType.SPLASH_POTION, level);
        this.item = item.copy();
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setDeltaMovement(owner.getLookAngle().scale(0.5).add(0, 0.1, 0));
    }

    /** Flies until it lands; the landing spot is the hit. */
    @Override
    public void tick() {
        super.tick();
        if (onGround() || horizontalCollision) {
            onHitAsPotion((ServerLevel) level(), item, new BlockHitResult(position(), null, blockPosition(), false));
            discard();
        }
    }

    /** Applies the potion's effects to living entities within 4 blocks of the hit. */
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
        Vec3 c = hit.getLocation();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(c.x - 4, c.y - 2, c.z - 4, c.x + 4, c.y + 2, c.z + 4))) {
            // Every entity gets full strength, unlike Minecraft, which weakens the effects with
            // distance.
            stack.applyPotionEffects(e);
        }
    }
}
