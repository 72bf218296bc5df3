// Stand-in for Fabric API: login queries; the in-process client answers them during the login.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

public final class ServerLoginNetworking {
    private static final Map<Identifier, LoginQueryResponseHandler> RECEIVERS = new HashMap<>();

    private ServerLoginNetworking() {}

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryResponseHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /**
     * Runs a login's query stage: QUERY_START collects the queries, the client answers each one
     * it has a receiver for (a client without one does not understand it), and the server's
     * receiver for the channel gets the answer.
     */
    public static void runQueries(MinecraftServer server, ServerLoginPacketListenerImpl handler) {
        List<Identifier> queries = new ArrayList<>();
        LoginSynchronizer sync = new LoginSynchronizer() {};
        // Only the channel is kept and the buffer is dropped, unlike Fabric API, which sends the
        // buffer to the client.
        PacketSender sender = (channel, buf) -> queries.add(channel);
        ServerLoginConnectionEvents.QUERY_START.invoker().onLoginStart(handler, server, sender, sync);
        for (Identifier channel : queries) {
            FriendlyByteBuf answer = handler.hasClientMod() ? ClientLoginNetworking.answer(channel) : null;
            LoginQueryResponseHandler receiver = RECEIVERS.get(channel);
            if (receiver != null) receiver.receive(server, handler, answer != null, answer, sync, sender);
        }
    }

    public interface LoginQueryResponseHandler {
        void receive(MinecraftServer server, ServerLoginPacketListenerImpl handler, boolean understood, FriendlyByteBuf buf,
                     LoginSynchronizer synchronizer, PacketSender responseSender);
    }
}
