// Stand-in for Minecraft: the connections of clients that joined (in-process here).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;

public class ServerConnectionListener {
    private final List<Connection> connections = new ArrayList<>();

    public List<Connection> getConnections() { return connections; }

    public void tick() {
        for (Connection c : List.copyOf(connections)) c.tick();
    }
}
