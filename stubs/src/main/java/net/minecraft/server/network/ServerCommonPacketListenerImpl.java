// Stand-in for Minecraft: the server side of a client connection, with its measured latency.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public abstract class ServerCommonPacketListenerImpl {
    public final Connection connection;
    private int latency;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /**
     * Always 0 here; Minecraft measures it from keep-alive replies.
     */
    public int latency() { return latency; }
}
