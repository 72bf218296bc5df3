// Stand-in for Minecraft: the dedicated server's start, with Fabric Loader's part (main entrypoints) and a console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static boolean modsInitialized;

    private Main() {}

    /** Reads console lines from standard input until "stop" or its end, ticking 20 times a second. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of("."));
        run(server, line -> handle(server, line, false), server::tickServer);
    }

    /** The console loop (also the client's): each line goes to the handler between ticks, until "stop" or the input's end. */
    public static void run(MinecraftServer server, Consumer<String> handler, Runnable tick) throws InterruptedException {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (java.io.IOException ignored) {
            }
            lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            String line;
            while ((line = lines.poll()) != null) {
                if (line.trim().equals("stop")) {
                    stop(server);
                    return;
                }
                try {
                    handler.accept(line);
                } catch (RuntimeException e) {
                    System.out.println("[Server] Cannot run '" + line + "': " + e);
                }
            }
            tick.run();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    /** Calls the mods' main entrypoints once per process, then creates and starts the server in the folder. */
    public static MinecraftServer start(Path dir) {
        return start(dir, MinecraftServer::new);
    }

    /** As {@link #start(Path)}, with the server made by the given constructor (the client's integrated server). */
    public static <S extends MinecraftServer> S start(Path dir, Function<Path, S> create) {
        if (!modsInitialized) {
            modsInitialized = true;
            for (ModInitializer m : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        }
        S server = create.apply(dir);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    public static void stop(MinecraftServer server) {
        // Only SERVER_STOPPING fires; a real stop fires SERVER_STOPPED when shutdown ends.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /**
     * One console line: {@code join <name> [x y z]}, {@code as <name> <command>},
     * {@code click <name> <slot> [button] [shift]}, {@code use <name>} (uses the main-hand item, as the
     * use-item packet does), {@code leave <name>}, or a server command.
     * The client mod flag says whether a joining player's client has the mod.
     */
    public static void handle(MinecraftServer server, String line, boolean clientMod) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return;
        switch (w[0]) {
            case "join" -> join(server, w[1], w.length >= 5 ? new Vec3(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])) : new Vec3(0.5, 64, 0.5), clientMod);
            case "as" -> {
                ServerPlayer p = player(server, w[1]);
                if (p != null) server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line.trim().split("\\s+", 3)[2]);
            }
            case "click" -> {
                ServerPlayer p = player(server, w[1]);
                if (p == null) return;
                if (p.containerMenu == null) {
                    System.out.println("[" + w[1] + "] (no menu open)");
                    return;
                }
                boolean shift = w.length > 4 && w[4].equals("shift");
                p.containerMenu.clicked(Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, p);
            }
            case "use" -> {
                ServerPlayer p = player(server, w[1]);
                if (p != null) p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
            }
            case "leave" -> {
                ServerPlayer p = player(server, w[1]);
                if (p == null) return;
                server.getConnection().getConnections().remove(p.connection.connection);
                server.getPlayerList().remove(p);
            }
            default -> server.getCommands().performPrefixedCommand(console(server), line.trim());
        }
    }

    /** A player logs in: the login queries run, then the player is placed in the overworld. */
    public static ServerPlayer join(MinecraftServer server, String name, Vec3 at, boolean clientMod) {
        ServerLoginNetworking.runQueries(server, new ServerLoginPacketListenerImpl(clientMod));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel level = server.overworld();
        ServerPlayer p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        p.setPos(at);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        server.getConnection().getConnections().add(connection);
        server.getPlayerList().placeNewPlayer(connection, p, CommonListenerCookie.createInitial(profile, false));
        return p;
    }

    /** The console's source, standing at the world spawn (0, 64, 0) as the real console does. */
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(new Vec3(0, 64, 0), server.overworld(), "Server", server, null);
    }

    /** Prints a message sent to the named player or the console; text that copies on click shows what it copies (a kit ID), as the player could paste it. */
    public static void print(String name, Component message) {
        System.out.println("[" + name + "] " + message.getString()
                + (message.getStyle().getClickEvent() instanceof ClickEvent.CopyToClipboard copy ? " " + copy.value() : ""));
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) System.out.println("[Server] No player named " + name);
        return p;
    }
}
