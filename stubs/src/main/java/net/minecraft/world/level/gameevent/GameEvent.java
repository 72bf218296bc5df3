// Stand-in for Minecraft: a vibration-causing game event.
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent BLOCK_OPEN = new GameEvent();
}
