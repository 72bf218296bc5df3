package tellarix.name;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/** The folder that holds the bot name pools, next to the world's other TellaRix folders. */
public final class NamePoolStorage {

    private NamePoolStorage() {}

    /** Creates {@code tellarix_namepool/} under the server directory if it is missing. */
    public static void ensureFolder(MinecraftServer server) {
        try {
            // Does nothing when the folder already exists, so repeated calls are harmless.
            Files.createDirectories(server.getServerDirectory().resolve("tellarix_namepool"));
        } catch (IOException e) {
            // Logged, not thrown, so the caller carries on without the folder.
            TellaRix.LOGGER.error("[TellaRix] could not create the name-pool folder", e);
        }
    }
}
