/*
 * Keeps an in-memory registry of named bot paths and persists it as one pretty-printed JSON object
 * in the server directory. Lookups ignore case because every map key is the lower-cased name,
 * while each path keeps its own spelling. The map is a LinkedHashMap, so all() and save list paths
 * in insertion order. load replaces the registry from the file and save writes the whole registry
 * back.
 */
package tellarix.path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;

public final class PathManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by key(name). A BotPath is stored under exactly one key.
     */
    private static final Map<String, BotPath> PATHS = new LinkedHashMap<>();

    private PathManager() {}

    private static Path file(MinecraftServer server) {
        return server.getServerDirectory().resolve("tellarix_paths.json");
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public static BotPath get(String name) {
        // A null name yields null instead of failing inside key().
        return name == null ? null : PATHS.get(key(name));
    }

    public static boolean exists(String name) {
        return get(name) != null;
    }

    public static List<BotPath> all() {
        // Returns a snapshot copy, so callers can iterate while paths are created or deleted.
        return new ArrayList<>(PATHS.values());
    }

    public static BotPath create(String name, String dimension) {
        // Null signals a name clash, including one that differs only in case, so callers must
        // check it.
        if (exists(name)) return null;
        BotPath p = new BotPath(name, dimension);
        PATHS.put(key(name), p);
        return p;
    }

    public static boolean delete(String name) {
        return PATHS.remove(key(name)) != null;
    }

    public static void save(MinecraftServer server) {
        JsonObject root = new JsonObject();
        // Each path becomes a property named by its original-case name, holding dimension, the
        // enum names of mode and walk, and points as [x, y, z] arrays.
        for (BotPath p : PATHS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("dimension", p.dimension);
            o.addProperty("mode", p.mode.name());
            o.addProperty("walk", p.walk.name());
            JsonArray pts = new JsonArray();
            for (Vec3 v : p.points) {
                JsonArray a = new JsonArray();
                a.add(v.x); a.add(v.y); a.add(v.z);
                pts.add(a);
            }
            o.add("points", pts);
            root.add(p.name, o);
        }
        try {
            // Overwrites the whole file. A failure is only logged, and the in-memory registry
            // stays authoritative.
            Files.writeString(file(server), GSON.toJson(root));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] could not save paths", e);
        }
    }

    public static void load(MinecraftServer server) {
        Path f = file(server);
        // With no file the current registry is left untouched.
        if (!Files.exists(f)) return;
        try {
            JsonObject root = GSON.fromJson(Files.readString(f), JsonObject.class);
            // An empty file parses to null and also leaves the registry untouched.
            if (root == null) return;
            // Cleared only after a successful parse. A bad entry is logged and skipped, so the
            // entries after it still load.
            PATHS.clear();
            for (String name : root.keySet()) {
                try {
                    JsonObject o = root.getAsJsonObject(name);
                    BotPath p = new BotPath(name, o.get("dimension").getAsString());
                    // A missing or unknown mode or walk name is ignored, so the path keeps the
                    // value its constructor gave.
                    try { p.mode = BotPath.Mode.valueOf(o.get("mode").getAsString()); } catch (Exception ignored) {}
                    try { p.walk = BotPath.Walk.valueOf(o.get("walk").getAsString()); } catch (Exception ignored) {}
                    for (JsonElement el : o.getAsJsonArray("points")) {
                        JsonArray a = el.getAsJsonArray();
                        // Each point must be an array of at least three numbers. Otherwise the
                        // whole path is skipped by the catch below.
                        p.points.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
                    }
                    // Re-keyed in lower case, so two saved names differing only in case collide
                    // and the later one wins.
                    PATHS.put(key(name), p);
                } catch (Exception e) {
                    TellaRix.LOGGER.error("[TellaRix] could not read path '{}'", name, e);
                }
            }
            TellaRix.LOGGER.info("[TellaRix] loaded {} path(s)", PATHS.size());
        } catch (Exception e) {
            TellaRix.LOGGER.error("[TellaRix] could not read paths", e);
        }
    }

}
