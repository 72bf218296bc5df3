// Stand-in for Minecraft: a TNT minecart; a hit or fire sets it off.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class MinecartTNT extends Entity {
    public MinecartTNT(Level level, double x, double y, double z) {
        super(EntityType.TNT_MINECART, level);
        setPos(x, y, z);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        discard();
        Explosion.explode(level(), this, source.getEntity(), position(), 4.0f);
        return true;
    }
}
