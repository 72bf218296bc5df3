package tellarix.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.TellaRix;

/** The client jobs (C1-C3). The client start runs in its own process, in a fresh folder, as its users start it. */
class ClientJobsTest {

    @TempDir
    Path dir;

    @Test
    void spectatingABotDrawsItsHudAndRecordsAnMp4() throws Exception {
        MinecraftServer server = new MinecraftServer(dir);
        ServerPlayer bot = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Bot"),
                ClientInformation.createDefault());
        bot.getInventory().setItem(0, new ItemStack(Items.SHIELD));
        GuiGraphics g = new GuiGraphics(854, 480);
        BotPovHud.drawForBot(g, Minecraft.getInstance(), bot);
        assertTrue(g.sprites.contains(Identifier.withDefaultNamespace("hud/hotbar")));
        assertTrue(g.sprites.contains(Identifier.withDefaultNamespace("hud/heart/full")));
        assertEquals(1, g.items.size());

        Client client = new Client(dir);
        try (client) {
            client.type("/tellarix spawn Bot");
            client.await("Spawned bot");
            client.type("spectate Bot");
            client.await("POV recording →");
            Thread.sleep(1000);
            client.type("spectate");
            client.await("POV recording saved");
            // Closed with the camera still on the bot, the game finishes the second file as it exits.
            client.type("spectate Bot");
            client.await("POV recording →");
            Thread.sleep(1000);
        }
        client.await("POV recording saved");
        File[] videos = dir.resolve("tellarix-pov").toFile().listFiles((d, name) -> name.matches("Bot-\\d+\\.mp4"));
        assertEquals(2, videos.length);
        for (File video : videos) {
            int frames = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).getVideoTrack().getMeta().getTotalFrames();
            assertTrue(frames > 0, frames + " frames");
        }
    }

    @Test
    void aCommandLongerThanTheChatLimitIsSentWhole() throws Exception {
        String kit = "k".repeat(240);
        String line = "/tellarix createkit " + kit;
        assertTrue(line.length() > 256);
        try (Client client = new Client(dir)) {
            client.type(line);
            assertTrue(client.await("Saved kit").contains(kit + "§r"));
        }
        assertTrue(Files.exists(dir.resolve("tellarix_kits").resolve(kit + ".json")));
    }

    @Test
    void theLoginAnswerCarriesTheModVersion() {
        for (ClientModInitializer m : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        assertEquals("1.0.0", ClientLoginNetworking.answer(TellaRix.VERSION_CHANNEL).readUtf());
    }

    /** The client start ({@code net.minecraft.client.main.Main}) in its own process: console lines in, printed lines out. */
    private static final class Client implements AutoCloseable {
        private final Process process;
        private final Writer in;
        private final BlockingQueue<String> out = new LinkedBlockingQueue<>();

        Client(Path dir) throws Exception {
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dstdout.encoding=UTF-8",
                    "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            in = new OutputStreamWriter(process.getOutputStream(), UTF_8);
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8)).lines()
                    .forEach(out::add));
            reader.setDaemon(true);
            reader.start();
        }

        void type(String line) throws Exception {
            in.write(line + "\n");
            in.flush();
        }

        /** The next printed line that contains the text, waiting up to 30 seconds for it. */
        String await(String text) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            String line;
            while ((line = out.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null) {
                if (line.contains(text)) return line;
            }
            return fail("The client printed no line with \"" + text + "\"");
        }

        @Override
        public void close() throws Exception {
            type("stop");
            if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
