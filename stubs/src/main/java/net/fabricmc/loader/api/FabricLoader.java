// Stand-in for Fabric Loader: reads fabric.mod.json from the class path; config in config/ of the working dir.
package net.fabricmc.loader.api;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final JsonObject modJson;

    private FabricLoader() {
        try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
            modJson = in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of("config"); }

    public Optional<ModContainer> getModContainer(String id) {
        // Only the class path's one mod is found here; Fabric Loader finds any loaded mod by id.
        if (!modJson.has("id") || !modJson.get("id").getAsString().equals(id)) return Optional.empty();
        String version = modJson.get("version").getAsString();
        return Optional.of(() -> () -> () -> version);
    }

    /** Instances of the classes the mod lists under the entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        JsonObject entrypoints = modJson.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(key)) return out;
        for (JsonElement e : entrypoints.getAsJsonArray(key)) {
            try {
                // Plain class names only, built by no-argument constructors; Fabric Loader also
                // takes member references and adapter objects.
                out.add(type.cast(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create entrypoint " + e.getAsString(), ex);
            }
        }
        return out;
    }
}
