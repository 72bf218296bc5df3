// Stand-in for Minecraft: a connection to a client; here it holds a Netty channel and sends nothing.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private Channel channel;
    private PacketListener listener;

    public Connection(PacketFlow receiving) {}

    public void setListener(PacketListener listener) { this.listener = listener; }

    /** Ticks the game listener of a connection from a client. */
    public void tick() {
        // Only game listeners tick; Minecraft ticks any tickable listener.
        if (listener instanceof net.minecraft.server.network.ServerGamePacketListenerImpl game) game.tick();
    }

    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}

    public void setReadOnly() {}

    public void handleDisconnection() {}

    public void setListenerForServerboundHandshake(PacketListener listener) {}

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T listener) {}
}
