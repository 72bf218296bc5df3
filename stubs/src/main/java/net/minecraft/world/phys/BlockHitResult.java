// Stand-in for Minecraft: a ray hit on a block face.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final Type type;

    /**
     * The inside flag is dropped here, whereas Minecraft's hit result keeps it and reports it
     * through isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(location, direction, blockPos, Type.BLOCK);
    }

    BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, Type type) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.type = type;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, Type.MISS);
    }

    public Direction getDirection() { return direction; }
    public BlockPos getBlockPos() { return blockPos; }

    public Type getType() { return type; }
}
