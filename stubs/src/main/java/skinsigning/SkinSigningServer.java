// Stand-in for the skin-signing service: a local HTTP server that turns an uploaded skin PNG into a signed textures property.
package skinsigning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Takes a multipart POST whose part holds a PNG and answers
 * {@code {"data":{"texture":{"value":..,"signature":..}}}}: the value is Base64 of a textures JSON whose
 * skin URL ends in the PNG's SHA-256, the signature is Base64 of the SHA-256 of the value. Anything
 * that is not a PNG gets a 400.
 */
public final class SkinSigningServer {

    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final HttpServer http;

    /** Starts on 127.0.0.1 at {@code port} (0 = any free port). */
    public SkinSigningServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] png = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String answer;
        int status;
        if (!"POST".equals(ex.getRequestMethod()) || png == null
                || png.length < PNG_MAGIC.length || !Arrays.equals(png, 0, PNG_MAGIC.length, PNG_MAGIC, 0, PNG_MAGIC.length)) {
            status = 400;
            answer = "{\"error\":\"expected a multipart POST holding a PNG\"}";
        } else {
            String hash = HexFormat.of().formatHex(sha256(png));
            String textures = "{\"textures\":{\"SKIN\":{\"url\":\"http://127.0.0.1:" + port() + "/texture/" + hash + "\"}}}";
            String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(sha256(value.getBytes(StandardCharsets.UTF_8)));
            status = 200;
            answer = "{\"data\":{\"texture\":{\"value\":\"" + value + "\",\"signature\":\"" + signature + "\"}}}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The content of the first part of a multipart body, or null when it is not one. */
    private static byte[] filePart(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return null;
        byte[] end = ("\r\n--" + contentType.substring(b + 9)).getBytes(StandardCharsets.UTF_8);
        int from = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0);
        int to = from < 0 ? -1 : indexOf(body, end, from + 4);
        return to < 0 ? null : Arrays.copyOfRange(body, from + 4, to);
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        for (int i = from; i <= in.length - what.length; i++) {
            if (Arrays.equals(in, i, i + what.length, what, 0, what.length)) return i;
        }
        return -1;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the service by hand: {@code java skinsigning.SkinSigningServer [port]} (default 8765). */
    public static void main(String[] args) throws IOException {
        SkinSigningServer s = new SkinSigningServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Skin signing on http://127.0.0.1:" + s.port() + "/ (-Dtellarix.skinSigningUrl=http://127.0.0.1:"
                + s.port() + "/)");
    }
}
