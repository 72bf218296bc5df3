// Stand-in for Minecraft: a TNT minecart; a hit sets it off at once, flint and steel lights its fuse.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecartTNT extends Entity {
    /** Ticks a lit fuse burns before the blast. */
    private static final int FUSE_TICKS = 80;

    /** Ticks left on a lit fuse; -1 while unlit. */
    private int fuse = -1;
    private Entity igniter;

    public MinecartTNT(Level level, double x, double y, double z) {
        super(EntityType.TNT_MINECART, level);
        setPos(x, y, z);
    }

    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) {
        return explode(source.getEntity());
    }

    /** Flint and steel lights the fuse. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        if (!player.getItemInHand(hand).is(Items.FLINT_AND_STEEL) || fuse >= 0) return InteractionResult.PASS;
        fuse = FUSE_TICKS;
        igniter = player;
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        if (fuse > 0 && --fuse == 0) explode(igniter);
    }

    private boolean explode(Entity causing) {
        if (isRemoved()) return false;
        discard();
        Explosion.explode(level(), causing, position(), 4.0f);
        return true;
    }
}
