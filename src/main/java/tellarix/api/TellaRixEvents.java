package tellarix.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import tellarix.TellaRix;

/**
 * Server-side events TellaRix raises for add-ons.
 */
public final class TellaRixEvents {

    /**
     * This is a static-only holder, so it is never instantiated.
     */
    private TellaRixEvents() {}

    /** Invoked for a player's death with the victim and the killer passed to {@link #fireDeath}. */
    @FunctionalInterface
    public interface PlayerDeathListener { void onDeath(ServerPlayer victim, ServerPlayer killer); }

    /**
     * Copy-on-write lets listeners register while a death is being fired without a
     * ConcurrentModificationException, and each fire iterates a stable snapshot.
     */
    private static final List<PlayerDeathListener> DEATH = new CopyOnWriteArrayList<>();

    /** Register a player-death listener; null is ignored. */
    public static void registerDeathListener(PlayerDeathListener l) { if (l != null) DEATH.add(l); }

    /** Fan a death out to every registered listener; a throwing listener never breaks another. */
    public static void fireDeath(ServerPlayer victim, ServerPlayer killer) {
        for (PlayerDeathListener l : DEATH) {
            // Throwable is caught, Errors included, so one failing add-on cannot stop the rest
            // from being notified; only its toString is logged.
            try { l.onDeath(victim, killer); }
            catch (Throwable t) { TellaRix.LOGGER.error("[TellaRix] add-on death listener crashed: {}", t.toString()); }
        }
    }
}
