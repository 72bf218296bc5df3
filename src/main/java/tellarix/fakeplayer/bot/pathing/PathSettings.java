package tellarix.fakeplayer.bot.pathing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Settings for a path search: the blocks a path never goes through or stands on. By default
 * these are the ones that trap or hurt a bot (cobweb, powder snow, berry bushes, lava, magma,
 * cactus); a caller that prefers to weigh them itself removes them.
 */
public final class PathSettings {
    /**
     * Each instance has its own set, so a removal only affects searches given these settings.
     */
    private final Set<Block> avoided = new HashSet<>(List.of(
            Blocks.COBWEB, Blocks.POWDER_SNOW, Blocks.SWEET_BERRY_BUSH,
            Blocks.LAVA, Blocks.MAGMA_BLOCK, Blocks.CACTUS));

    /** Lets paths go through (or stand on) this block again. */
    public void removeAvoidedBlock(Block block) {
        avoided.remove(block);
    }

    boolean avoids(BlockState state) {
        // Matches by block, so every state of a block, such as any age of a berry bush, is
        // avoided.
        return avoided.contains(state.getBlock());
    }
}
