// Stand-in for Minecraft: the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}
