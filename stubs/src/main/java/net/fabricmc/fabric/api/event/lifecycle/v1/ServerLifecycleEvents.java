// Stand-in for Fabric API: server start and stop events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only three of Fabric's server lifecycle events are here; SERVER_STOPPED and the data pack reload
 * events are absent.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = Event.create(l -> s -> l.forEach(x -> x.onServerStarting(s)));
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(l -> s -> l.forEach(x -> x.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = Event.create(l -> s -> l.forEach(x -> x.onServerStopping(s)));

    private ServerLifecycleEvents() {}

    public interface ServerStarting { void onServerStarting(MinecraftServer server); }

    public interface ServerStarted { void onServerStarted(MinecraftServer server); }

    public interface ServerStopping { void onServerStopping(MinecraftServer server); }
}
