package tellarix.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TellaRix;

/**
 * S27: the login version query. Runs in its own process, where the joining client's mod answers
 * with another version (a client receiver registered in this JVM would outlive the test).
 */
class LoginVersionCheckTest {

    @TempDir
    Path dir;

    @Test
    void aMismatchIsOnlyLoggedAndAClientWithoutTheModStillJoins() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OlderClient.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out.contains("A client joined with TellaRix 0.9 (server is 1.0.0). Allowed"), out);
        assertTrue(out.contains("joined: [Modded, Plain]"), out);
    }

    /** The server with a player whose client runs TellaRix 0.9, then one whose client has no mod. */
    public static final class OlderClient {
        public static void main(String[] args) {
            MinecraftServer server = Main.start(Path.of("."));
            ClientLoginNetworking.registerGlobalReceiver(TellaRix.VERSION_CHANNEL, (client, handler, buf, callbacks) ->
                    CompletableFuture.completedFuture(new FriendlyByteBuf(Unpooled.buffer()).writeUtf("0.9")));
            Main.handle(server, "join Modded", true);
            Main.handle(server, "join Plain", false);
            System.out.println("joined: " + server.getPlayerList().getPlayers().stream().map(pl -> pl.getName().getString()).toList());
            Main.stop(server);
        }
    }
}
