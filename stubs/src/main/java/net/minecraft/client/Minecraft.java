// Stand-in for Minecraft: the client, with a main render target of the window's size and a camera.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final File gameDirectory = new File(".");
    public final Font font = new Font();
    /** The local player; null until a world is joined. */
    public LocalPlayer player;
    /**
     * Fixed at 854 by 480 here. In Minecraft it follows the window's size.
     */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private Entity cameraEntity;
    private IntegratedServer singleplayerServer;
    private Consumer<String> chatSender = line -> {};

    public static Minecraft getInstance() { return INSTANCE; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    /** The integrated server of a single-player world; null when none runs. */
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(IntegratedServer server) { singleplayerServer = server; }

    /** Where typed chat and commands go (the integrated server). */
    public void setChatSender(Consumer<String> sender) { chatSender = sender; }

    public void sendChat(String line) { chatSender.accept(line); }
}
