package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Cliff guard: tells whether stepping one block along a heading would put the
 * bot over a drop deeper than a given number of blocks. Water below counts as a
 * safe landing.
 */
public final class LedgeGuard {
    private LedgeGuard() {}

    /** Returns true if the bot is on the ground and the column one block ahead
     *  along the heading has neither a solid block nor water within
     *  {@code maxSafeDrop + 1} blocks below its feet. Returns false for
     *  airborne bots and for a zero-length heading.
     *
     *  @param bot   ServerPlayer to check.
     *  @param dirX  Horizontal direction of travel.
     *  @param dirZ  Horizontal direction of travel.
     *  @param maxSafeDrop Maximum fall distance considered safe. */
    public static boolean wouldFallDangerously(ServerPlayer bot, double dirX, double dirZ, int maxSafeDrop) {
        if (!bot.onGround()) return false;

        // The heading is normalised so the probe sits exactly one block ahead whatever the input
        // magnitude.
        double len = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 1.0e-4) return false;
        double nx = dirX / len;
        double nz = dirZ / len;

        Level level = bot.level();
        Vec3 p = bot.position();
        int bx = (int) Math.floor(p.x + nx);
        int bz = (int) Math.floor(p.z + nz);
        // Flooring the feet keeps negative coordinates correct; a cast alone would round toward
        // zero.
        int feetY = (int) Math.floor(p.y);

        // Any solid block or water within the safe band ends the drop.
        for (int depth = 1; depth <= maxSafeDrop + 1; depth++) {
            BlockPos cand = new BlockPos(bx, feetY - depth, bz);
            if (isSolid(level, cand)) return false;
            if (isWater(level, cand)) return false;
        }
        // No floor in the safe band → falling further: guard fires.
        return true;
    }

    private static boolean isSolid(Level level, BlockPos p) {
        // Solid means any non-empty collision shape, so slabs and fences count as floor.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private static boolean isWater(Level level, BlockPos p) {
        // Flowing and source water both count as a safe landing; lava does not.
        return level.getBlockState(p).getFluidState().is(FluidTags.WATER);
    }
}
