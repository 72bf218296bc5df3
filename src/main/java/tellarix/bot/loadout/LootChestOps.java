package tellarix.bot.loadout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import tellarix.BotSettings;

/**
 * Replace-chest-loot operations. Pure static so every caller uses the same
 * counted-replacement logic.
 */
public final class LootChestOps {

    /** Hard cap for the search radius. */
    public static final int MAX_RADIUS = 128;

    private LootChestOps() {}

    /**
     * Replace with fresh random gear the loot of every chest (and trapped
     * chest) within {@code radius} blocks of {@code centre}: clear each
     * chest's contents, then re-roll them from the configured random-chest
     * loot settings. Non-chest containers (barrels, droppers) are left alone.
     *
     * @return the number of chests replaced (0 when none were in range)
     */
    public static int replaceNearby(ServerLevel level, BlockPos centre, int radius) {
        // Clamps the radius into 1..MAX_RADIUS, so zero or negative input still scans a 3x3x3 cube
        // and 500 becomes 128, a cube 257 blocks on a side.
        int r = Math.max(1, Math.min(MAX_RADIUS, radius));
        Random rng = new Random();
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-r, -r, -r), centre.offset(r, r, r))) {
            BlockState st = level.getBlockState(p);
            // betweenClosed reuses one mutable position, so each hit must be copied with
            // immutable() or every entry in the list would end up the same block.
            if (st.is(Blocks.CHEST) || st.is(Blocks.TRAPPED_CHEST)) found.add(p.immutable());
        }
        int done = 0;
        // Positions are collected before any chest is changed, so the block scan never sees
        // contents rewritten mid-loop.
        for (BlockPos p : found) {
            // Only chests whose block entity is a Container are counted, so the result can be
            // lower than the number of chest blocks found.
            if (level.getBlockEntity(p) instanceof Container c) {
                c.clearContent();
                RandomGearGenerator.populateFfaChest(c, level.registryAccess(),
                        BotSettings.randomChestLootConfig, rng);
                c.setChanged();
                done++;
            }
        }
        return done;
    }
}
