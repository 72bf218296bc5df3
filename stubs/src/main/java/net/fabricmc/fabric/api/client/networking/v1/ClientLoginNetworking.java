// Stand-in for Fabric API: the client's answers to login queries.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    private static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new HashMap<>();

    private ClientLoginNetworking() {}

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /** The client's answer to a query on the channel, or null when it has no receiver for it. */
    public static FriendlyByteBuf answer(Identifier channel) {
        LoginQueryRequestHandler h = RECEIVERS.get(channel);
        if (h == null) return null;
        // Unlike Fabric, which passes the server's query payload, handlers here get an empty
        // buffer.
        return h.receive(Minecraft.getInstance(), new ClientHandshakePacketListenerImpl(), new FriendlyByteBuf(Unpooled.buffer()), l -> {}).join();
    }

    public interface LoginQueryRequestHandler {
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler, FriendlyByteBuf buf,
                                                   Consumer<Object> callbacksConsumer);
    }
}
