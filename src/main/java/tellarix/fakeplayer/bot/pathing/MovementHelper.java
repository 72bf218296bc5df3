package tellarix.fakeplayer.bot.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Block checks shared by the moves: what a bot can stand on and move through. */
public final class MovementHelper {
    private MovementHelper() {}

    /**
     * True if a bot can stand with its feet at (x, y, z): a solid block below that the settings do
     * not avoid, and room to pass at feet and head height.
     */
    public static boolean isWalkable(Level level, int x, int y, int z, PathSettings s) {
        // Two cells must be free, at feet and at head height.
        if (!canPass(level, x, y, z, s) || !canPass(level, x, y + 1, z, s)) return false;
        BlockPos floor = new BlockPos(x, y - 1, z);
        BlockState st = level.getBlockState(floor);
        // The floor needs a non-empty collision shape, so air or grass gives no footing. An
        // avoided floor block also fails.
        return !st.getCollisionShape(level, floor).isEmpty() && !s.avoids(st);
    }

    /** True if the block has no collision shape and is not avoided, so a body can be in it. */
    static boolean canPass(Level level, int x, int y, int z, PathSettings s) {
        BlockPos p = new BlockPos(x, y, z);
        BlockState st = level.getBlockState(p);
        // An avoided block fails even when it has no collision shape.
        return st.getCollisionShape(level, p).isEmpty() && !s.avoids(st);
    }
}
