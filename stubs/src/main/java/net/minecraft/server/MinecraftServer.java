// Stand-in for Minecraft: the server with its three levels, player list, scoreboard, commands and tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Commands commands = new Commands();
    private final ServerConnectionListener connection = new ServerConnectionListener();

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        // Exactly these three levels exist; Minecraft also loads datapack dimensions.
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve(resource.path()); }
    public String getServerVersion() { return "26.1.2"; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public Commands getCommands() { return commands; }
    public ServerConnectionListener getConnection() { return connection; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    /** One server tick: every level, the players' connections, then the Fabric end-of-tick callbacks. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tick();
        connection.tick();
        // Fabric's START_SERVER_TICK callbacks never fire here, and the player list, autosave and
        // other work of Minecraft's server tick are absent.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
