// Stand-in for Minecraft: tracks which entities are sent to which players (no networking here).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class ChunkMap {
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    /** An entity as its viewers see it; no entity is tracked here, so the map stays empty. */
    public class TrackedEntity {
        /**
         * Does nothing here; Minecraft stops sending the entity to that player.
         */
        public void removePlayer(ServerPlayer player) {}

        public void updatePlayer(ServerPlayer player) {}
    }
}
