package tellarix.nick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/**
 * Skin PNGs kept in folders under the server directory, and their signed textures.
 *
 * <p>A PNG becomes a texture by posting it to the skin-signing service (MineSkin by default,
 * the system property {@code tellarix.skinSigningUrl} points it elsewhere). The answer is cached
 * beside the PNG as {@code <skin>.texture.json}, so each skin is uploaded once.
 */
public final class SkinStorage {

    private SkinStorage() {}

    /** Folder of the team skins under the server directory. */
    public static final String TEAM_SKINS = "tellarix_teamskins";

    /** The signing service's public address, used when {@code tellarix.skinSigningUrl} is not set. */
    private static final String SIGNING_URL = "https://api.mineskin.org/generate/upload";

    /**
     * One client shared by all uploads.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static Path dir(MinecraftServer server, String folder) {
        return server.getServerDirectory().resolve(folder);
    }

    /** Creates the skin folders if they are missing. */
    public static void ensureFolders(MinecraftServer server) {
        try {
            Files.createDirectories(dir(server, TEAM_SKINS));
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] could not create the team-skin folder", e);
        }
    }

    /** Names of the PNGs in {@code folder}, without {@code .png}, sorted; empty when none. */
    public static List<String> list(MinecraftServer server, String folder) {
        List<String> out = new ArrayList<>();
        Path d = dir(server, folder);
        // A missing folder gives an empty list rather than an error.
        if (!Files.isDirectory(d)) return out;
        try (Stream<Path> files = Files.list(d)) {
            // The .png match is case-sensitive, so a.PNG is not listed. Sorting ignores case.
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".png"))
                    .map(n -> n.substring(0, n.length() - 4))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .forEach(out::add);
        } catch (IOException e) {
            TellaRix.LOGGER.error("[TellaRix] could not list skins in {}", folder, e);
        }
        return out;
    }

    /**
     * The signed texture {@code {value, signature}} of {@code folder/skinName.png}: read from the
     * cache beside the PNG, otherwise uploaded to the signing service and then cached. Completes
     * exceptionally when the PNG cannot be read or the service fails.
     */
    public static CompletableFuture<String[]> getTexture(MinecraftServer server, String folder, String skinName) {
        Path png = dir(server, folder).resolve(skinName + ".png");
        Path cache = dir(server, folder).resolve(skinName + ".texture.json");
        byte[] image;
        try {
            // A cached texture skips the upload, and then the PNG is not read at all.
            if (Files.exists(cache)) {
                // An unreadable or malformed cache file fails the future. It is not replaced by a
                // new upload.
                return CompletableFuture.completedFuture(texture(JsonParser.parseString(Files.readString(cache)).getAsJsonObject()));
            }
            image = Files.readAllBytes(png);
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }

        // One multipart field "file" carrying the PNG, the form the signing service takes.
        String boundary = "TellaRix" + System.nanoTime();
        // The boundary must not occur in the PNG bytes. The time suffix makes each request's
        // boundary different.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                + skinName + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.writeBytes(image);
        // The closing delimiter is the boundary followed by --.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The property is read on every upload, so a changed value applies to the next one.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("tellarix.skinSigningUrl", SIGNING_URL)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("User-Agent", "TellaRix")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build();

        // The request runs off the calling thread. The callback runs wherever the HTTP client
        // completes it.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            // Any status outside 2xx fails the future, with the status and body in the message.
            if (resp.statusCode() / 100 != 2) {
                throw new IllegalStateException("signing service answered " + resp.statusCode() + ": " + resp.body());
            }
            // The answer carries the texture under data.texture; only value and signature are kept.
            JsonObject tex = JsonParser.parseString(resp.body()).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonObject("texture");
            // Only value and signature go into the cache. Other fields of the answer are dropped.
            String[] out = texture(tex);
            JsonObject cached = new JsonObject();
            cached.addProperty("value", out[0]);
            cached.addProperty("signature", out[1]);
            try {
                // Two uploads of the same uncached skin can run at once, and the later write
                // replaces the cache.
                Files.writeString(cache, cached.toString());
            } catch (IOException e) {
                // Without the cache the skin still works now; it is only uploaded again next time.
                TellaRix.LOGGER.warn("[TellaRix] could not cache the texture of skin '{}'", skinName, e);
            }
            return out;
        });
    }

    /** {value, signature} from a texture object; a missing signature becomes "". */
    private static String[] texture(JsonObject tex) {
        // A texture without value throws, which fails the future on both the cache path and the
        // upload path.
        String value = tex.get("value").getAsString();
        String signature = tex.has("signature") && !tex.get("signature").isJsonNull()
                ? tex.get("signature").getAsString() : "";
        return new String[] { value, signature };
    }
}
