// Stand-in for the usage-stats endpoint: a local HTTP server that records every JSON body posted to it.
package statsreceiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Answers each POST with 204 and keeps its body in {@link #posts}; other methods get a 405. */
public final class StatsReceiver {

    /** Bodies received, oldest first. */
    public final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    private final HttpServer http;

    /** Starts on 127.0.0.1 at {@code port} (0 = any free port). */
    public StatsReceiver(int port) throws IOException {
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
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("POST".equals(ex.getRequestMethod())) {
            posts.add(body);
            ex.sendResponseHeaders(204, -1);
        } else {
            ex.sendResponseHeaders(405, -1);
        }
        ex.close();
    }

    /** Runs the receiver by hand and prints each post: {@code java statsreceiver.StatsReceiver [port]} (default 8766). */
    public static void main(String[] args) throws IOException, InterruptedException {
        StatsReceiver r = new StatsReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("Stats receiver on http://127.0.0.1:" + r.port() + "/ (-Dtellarix.statsUrl=http://127.0.0.1:"
                + r.port() + "/stats)");
        while (true) System.out.println(r.posts.take());
    }
}
