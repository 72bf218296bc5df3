// Stand-in for Minecraft: who runs a command and where; replies go to that player or the console.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final Vec3 position;
    private final ServerLevel level;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Vec3 position, ServerLevel level, String textName, MinecraftServer server, Entity entity) {
        this.position = position;
        this.level = level;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public Entity getEntity() { return entity; }
    @Override
    public java.util.Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(p -> p.getGameProfile().name()).toList();
    }

    /**
     * broadcastToOps is ignored and the message only reaches this source, whereas in Minecraft a
     * true value also relays it to operators and to the server log.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(message);
        else Main.print(textName, message);
    }
}
