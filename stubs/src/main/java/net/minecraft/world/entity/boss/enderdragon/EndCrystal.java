// Stand-in for Minecraft: an end crystal; any hit makes it explode.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(Level level, double x, double y, double z) {
        super(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        discard();
        Explosion.explode(level(), source.getEntity(), position(), 6.0f);
        return true;
    }

    @Override
    public void tick() {}
}
