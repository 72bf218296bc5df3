// Stand-in for Minecraft: the server a single-player client runs in-process.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path serverDirectory) {
        super(serverDirectory);
    }
}
