// Stand-in for Minecraft: a 16x16 column of a level, seen through its block entities.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(Map<BlockPos, BlockEntity> blockEntities) {
        this.blockEntities = blockEntities;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
