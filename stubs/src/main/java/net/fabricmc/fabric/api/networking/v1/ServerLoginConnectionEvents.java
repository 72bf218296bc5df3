// Stand-in for Fabric API: fired when a connecting player's login queries may be sent.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginConnectionEvents {
    public static final Event<QueryStart> QUERY_START = Event.create(l -> (h, s, p, y) -> l.forEach(x -> x.onLoginStart(h, s, p, y)));

    private ServerLoginConnectionEvents() {}

    public interface QueryStart {
        void onLoginStart(ServerLoginPacketListenerImpl handler, MinecraftServer server, PacketSender sender, LoginSynchronizer synchronizer);
    }
}
