package tellarix.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Finds the cobwebs a bot is caught in: any web block its bounding box overlaps, feet to head. */
public final class WebDetect {
    private WebDetect() {}

    /** Keeps a box that ends exactly on a block boundary out of the next block. */
    private static final double EPS = 1.0e-7;

    /** True if any cobweb intersects the bot's bounding box. */
    public static boolean touchingWeb(ServerPlayer bot) {
        return nearestWeb(bot) != null;
    }

    /**
     * The touching cobweb whose centre is nearest the middle of the bot, or null when it touches
     * none.
     */
    public static BlockPos nearestWeb(ServerPlayer bot) {
        Level level = bot.level();
        double half = bot.getBbWidth() / 2.0;
        // With width 0.6, a bot at x 0.5 spans 0.2 to 0.8, which is block 0 only. At x 0.7 the box
        // ends exactly on 1.0, and EPS keeps block 1 out.
        int x0 = Mth.floor(bot.getX() - half), x1 = Mth.floor(bot.getX() + half - EPS);
        // Runs from the feet block to the block holding the top of the box: a bot 1.8 tall at y 64
        // covers blocks 64 and 65.
        int y0 = Mth.floor(bot.getY()), y1 = Mth.floor(bot.getY() + bot.getBbHeight() - EPS);
        int z0 = Mth.floor(bot.getZ() - half), z1 = Mth.floor(bot.getZ() + half - EPS);
        Vec3 middle = new Vec3(bot.getX(), bot.getY() + bot.getBbHeight() / 2.0, bot.getZ());
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!level.getBlockState(p).is(Blocks.COBWEB)) continue;
                    double d = middle.distanceToSqr(Vec3.atCenterOf(p));
                    // Strict less-than, so on equal distances the first web found in x, then y,
                    // then z order is kept.
                    if (d < bestDist) { bestDist = d; best = p; }
                }
            }
        }
        return best;
    }
}
