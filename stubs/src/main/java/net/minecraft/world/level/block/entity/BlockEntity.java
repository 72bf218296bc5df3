// Stand-in for Minecraft: extra data kept at a block position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    /**
     * Pos and state are dropped here; Minecraft's block entity keeps both.
     */
    public BlockEntity(BlockPos pos, BlockState state) {}
}
