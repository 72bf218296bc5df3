// Stand-in for Minecraft: a player's in-game connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements net.minecraft.network.PacketListener {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
        connection.setListener(this);
    }

    /** The client's movement reaches the server each tick, so the player's own tick runs here. */
    public void tick() { player.doTick(); }
}
