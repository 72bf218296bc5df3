// Stand-in for Minecraft: a boat; it breaks when hurt.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        discard();
        return true;
    }
}
