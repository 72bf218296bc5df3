// Stand-in for Minecraft: the level's chunk source; every chunk counts as loaded.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Never null here, unlike Minecraft, which gives null for a chunk that is not loaded.
     */
    public LevelChunk getChunkNow(int cx, int cz) { return new LevelChunk(level.blockEntitiesInChunk(cx, cz)); }
}
