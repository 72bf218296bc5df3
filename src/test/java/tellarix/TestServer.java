package tellarix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server stand-in started in-process in a fresh folder, with what it prints captured. */
public final class TestServer implements AutoCloseable {
    public final Path dir;
    public final MinecraftServer server;
    /**
     * Read when the fields are initialised, before the constructor replaces System.out, so close
     * restores the real stream.
     */
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TestServer() {
        this(newDir());
    }

    public TestServer(Path dir) {
        this.dir = dir;
        // Installed before Main.start so startup output is captured too. Everything still reaches
        // the console.
        System.setOut(new PrintStream(new TeeStream(out, original), true, StandardCharsets.UTF_8));
        server = Main.start(dir);
    }

    private static Path newDir() {
        try {
            return Files.createTempDirectory("tellarix-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a console line and returns what was printed while it ran. */
    public String run(String line) {
        // The offset counts characters of the decoded output, which matches the substring taken in
        // printedSince.
        int from = printed().length();
        Main.handle(server, line, false);
        return printedSince(from);
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    public String printed() {
        return out.toString(StandardCharsets.UTF_8);
    }

    private String printedSince(int from) {
        return printed().substring(from);
    }

    @Override
    public void close() {
        // Stopped before System.out is restored, so shutdown output is still captured.
        Main.stop(server);
        System.setOut(original);
    }

    private static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws IOException {
            // Array writes from OutputStream arrive here one byte at a time.
            a.write(c);
            b.write(c);
        }
    }
}
