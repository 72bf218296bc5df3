// Stand-in for Minecraft: the game modes.
package net.minecraft.world.level;

public enum GameType {
    /**
     * Minecraft also has adventure and spectator modes.
     */
    SURVIVAL, CREATIVE
}
