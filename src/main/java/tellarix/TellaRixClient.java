package tellarix;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Client-side entrypoint. Registers the bot POV HUD and answers the server's optional
 * version query.
 */
public class TellaRixClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Register the bot POV HUD.
        tellarix.client.BotPovHud.register();

        // Version handshake: report this client's TellaRix version to the server's query.
        ClientLoginNetworking.registerGlobalReceiver(TellaRix.VERSION_CHANNEL,
                (client, handler, buf, listenerAdder) -> {
                    // This lookup uses the same expression as the server side, so an identical
                    // install produces an identical string.
                    String myVersion = FabricLoader.getInstance().getModContainer(TellaRix.MOD_ID)
                            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
                    FriendlyByteBuf response = new FriendlyByteBuf(Unpooled.buffer());
                    response.writeUtf(myVersion);
                    // The reply is returned as an already-completed future because nothing here
                    // waits on other work.
                    return CompletableFuture.completedFuture(response);
                });
    }
}
