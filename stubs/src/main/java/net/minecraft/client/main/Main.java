// Stand-in for Minecraft: the client's start, with Fabric Loader's part (client entrypoints), the integrated server and its console.
package net.minecraft.client.main;

import java.nio.file.Path;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private Main() {}

    /**
     * Calls the client entrypoints, starts the integrated server in the working directory with the
     * local player (named by the first argument, default "Player") joined, then runs the server's
     * console with two more kinds of line: {@code spectate [<name>]} and typed chat starting with "/".
     */
    public static void main(String[] args) throws Exception {
        for (ClientModInitializer m : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        IntegratedServer server = net.minecraft.server.Main.start(Path.of("."), IntegratedServer::new);
        Minecraft mc = Minecraft.getInstance();
        mc.setSingleplayerServer(server);
        // The local player joins with the client mod, so the server's login queries are answered.
        ServerPlayer self = net.minecraft.server.Main.join(server, args.length > 0 ? args[0] : "Player", new Vec3(0.5, 64, 0.5), true);
        mc.player = new LocalPlayer(server.overworld(), self.getGameProfile());
        mc.setCameraEntity(mc.player);
        // What the chat screen sends is the local player's command (the screen is used for lines starting with "/").
        mc.setChatSender(line -> server.getCommands().performPrefixedCommand(self.createCommandSourceStack(), line));
        net.minecraft.server.Main.run(server, line -> handle(server, line), () -> tick(server));
    }

    /** {@code spectate <name>} puts the camera on that player, {@code spectate} alone back on the local player; "/..." is typed into the chat screen; anything else is a server console line. */
    private static void handle(IntegratedServer server, String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] w = line.trim().split("\\s+");
        if (w[0].startsWith("/")) {
            RenderTarget window = mc.getMainRenderTarget();
            ChatScreen chat = new ChatScreen();
            chat.init(window.width, window.height);
            chat.insertText(line.trim(), true);
            chat.keyPressed(257, 0, 0);
        } else if (w[0].equals("spectate")) {
            if (w.length < 2) {
                mc.setCameraEntity(mc.player);
                return;
            }
            ServerPlayer target = server.getPlayerList().getPlayerByName(w[1]);
            if (target == null) System.out.println("[Server] No player named " + w[1]);
            else mc.setCameraEntity(target);
        } else {
            // Other players joining by console line come from other clients, without the mod.
            net.minecraft.server.Main.handle(server, line, false);
        }
    }

    /** A server tick, then a frame: the HUD callbacks draw over the window. */
    private static void tick(IntegratedServer server) {
        server.tickServer();
        RenderTarget window = Minecraft.getInstance().getMainRenderTarget();
        HudRenderCallback.EVENT.invoker().onHudRender(new GuiGraphics(window.width, window.height), new DeltaTracker() {});
    }
}
