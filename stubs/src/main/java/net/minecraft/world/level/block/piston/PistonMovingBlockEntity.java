// Stand-in for Minecraft: a block being pushed by a piston; it moves the entities in its way.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class PistonMovingBlockEntity extends BlockEntity {
    private final Direction direction;

    public PistonMovingBlockEntity(BlockPos pos, BlockState state, Direction direction) {
        super(pos, state);
        this.direction = direction;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity be) {
        // A full block per tick, never finishing; Minecraft advances half a block per tick.
        moveCollidedEntities(level, pos, 1.0f, be);
    }

    /** Entities in the block's space move one step along the push; a client-side player moves itself. */
    private static void moveCollidedEntities(Level level, BlockPos pos, float progress, PistonMovingBlockEntity be) {
        AABB box = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box)) {
            if (entity instanceof ServerPlayer) continue;
            Direction d = be.direction;
            entity.setPos(entity.getX() + d.getStepX() * progress, entity.getY() + d.getStepY() * progress, entity.getZ() + d.getStepZ() * progress);
        }
    }
}
