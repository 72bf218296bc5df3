// Stand-in for Fabric API: the end-of-server-tick event.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Lacks Fabric's start-tick and world-tick events.
 */
public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = Event.create(l -> s -> l.forEach(x -> x.onEndTick(s)));

    private ServerTickEvents() {}

    public interface EndTick { void onEndTick(MinecraftServer server); }
}
