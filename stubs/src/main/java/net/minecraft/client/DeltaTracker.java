// Stand-in for Minecraft: the frame's timing, handed to HUD callbacks (nothing reads it here).
package net.minecraft.client;

public interface DeltaTracker {
}
