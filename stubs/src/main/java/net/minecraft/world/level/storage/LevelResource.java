// Stand-in for Minecraft: a path inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String path) {
    public static final LevelResource ROOT = new LevelResource(".");
}
