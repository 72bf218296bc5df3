package tellarix.extensions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import tellarix.TellaRix;

/**
 * Add-on ("extension") configuration. For now it only makes sure the config file exists, so
 * server owners find it in Fabric's config directory; nothing reads it yet.
 */
public final class ExtensionPuller {

    private ExtensionPuller() {}

    /** Writes {@code config/tellarix_extensions.json} with an empty extension list when absent. */
    public static void ensureConfig() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("tellarix_extensions.json");
        // An existing file is never touched, so an owner's edits survive every start.
        if (Files.exists(file)) return;
        try {
            // Makes the config directory if it is missing, and does nothing when it already
            // exists.
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\n  \"extensions\": []\n}\n");
        } catch (IOException e) {
            // A missing config only loses the template; the mod itself runs without it.
            TellaRix.LOGGER.error("[TellaRix] could not create the extensions config", e);
        }
    }
}
