package tellarix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.jcodec.api.awt.AWTSequenceEncoder;

/**
 * Real-window capture: while the camera is on a bot, frames of the main
 * render target are encoded into an MP4 in the background at up to
 * {@code FPS} frames per second. Stops automatically when the camera leaves
 * the bot. Output: <code>&lt;game dir&gt;/tellarix-pov/&lt;bot&gt;-&lt;timestamp&gt;.mp4</code>
 */
public final class BotPovRecorder {

    private static final int FPS = 20;
    private static final int QUEUE_LIMIT = 8;

    /** Current active session. {@code null} when not spectating. */
    private static volatile Session session;
    /**
     * Read and written from the render thread without the lock. start resets it to 0 so the first
     * frame of a session is captured at once.
     */
    private static long lastCaptureNanos = 0L;

    private BotPovRecorder() {}

    private static final class Session implements Runnable {
        final AWTSequenceEncoder encoder;
        final BlockingQueue<BufferedImage> queue = new ArrayBlockingQueue<>(QUEUE_LIMIT);
        final File outFile;
        final Thread worker;
        /** Closing the game mid-recording stops the daemon worker and waits for it to finish the file. */
        final Thread finishOnExit;
        volatile boolean stopRequested = false;
        Session(File outFile) throws Exception {
            this.outFile = outFile;
            // A failure creating the encoder throws here, and start reports it and leaves session
            // null.
            this.encoder = AWTSequenceEncoder.createSequenceEncoder(outFile, FPS);
            this.worker = new Thread(this, "tellarix-pov-encoder");
            this.worker.setDaemon(true);
            this.finishOnExit = new Thread(() -> {
                stopRequested = true;
                try { worker.join(); } catch (InterruptedException ignored) {}
            }, "tellarix-pov-finish");
            Runtime.getRuntime().addShutdownHook(finishOnExit);
        }
        public void run() {
            try {
                // The loop drains the remaining queue after stopRequested, so frames captured
                // before stop are still written.
                while (!stopRequested || !queue.isEmpty()) {
                    BufferedImage img = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (img != null) encoder.encodeImage(img);
                }
            } catch (Throwable t) {
                System.out.println("[TellaRix] POV encode error: " + t);
            } finally {
                // finish runs even after an error. The saved message prints in either case.
                try { encoder.finish(); } catch (Throwable ignored) {}
                System.out.println("[TellaRix] POV recording saved: " + outFile.getAbsolutePath());
                // Once the game is already closing, the hook stays and only waits for this thread.
                try { Runtime.getRuntime().removeShutdownHook(finishOnExit); } catch (IllegalStateException ignored) {}
            }
        }
    }

    /** Called from the HUD render when the camera entity is a BotPlayer. */
    public static void onSpectatingBot(Minecraft mc, String botName) {
        // When start fails, session stays null, so no capture happens. The next frame tries to
        // start again.
        if (session == null) start(mc, botName);
        if (session != null) captureFrame(mc);
    }

    /** Called from the HUD render when the camera is not a BotPlayer. */
    public static void onNotSpectating() {
        stop();
    }

    private static synchronized void start(Minecraft mc, String botName) {
        if (session != null) return;
        try {
            File dir = new File(mc.gameDirectory, "tellarix-pov");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Every character outside letters, digits, underscore and hyphen becomes "_", so the
            // bot name cannot leave the folder.
            String safe = botName.replaceAll("[^a-zA-Z0-9_-]", "_");
            File out = new File(dir, safe + "-" + System.currentTimeMillis() + ".mp4");
            Session s = new Session(out);
            lastCaptureNanos = 0L;
            // session is published before the worker starts. The worker only polls the queue, so
            // it needs nothing else from this state.
            session = s;
            s.worker.start();
            System.out.println("[TellaRix] POV recording → " + out.getName());
        } catch (Throwable t) {
            session = null;
            System.out.println("[TellaRix] POV recording failed to start: " + t);
        }
    }

    private static synchronized void stop() {
        Session s = session;
        if (s == null) return;
        // session is cleared before the flag is set, so a later start can open a new file while
        // the old worker is still draining.
        session = null;
        s.stopRequested = true;
        // worker thread will flush + finish the encoder once it drains the queue.
    }

    private static void captureFrame(Minecraft mc) {
        long now = System.nanoTime();
        long interval = 1_000_000_000L / FPS;
        // Limits capture to once per 50 ms at 20 FPS. Render frames closer together than that are
        // skipped.
        if (lastCaptureNanos != 0L && (now - lastCaptureNanos) < interval) return;
        lastCaptureNanos = now;

        Session s = session;
        if (s == null) return;

        try {
            Screenshot.takeScreenshot(mc.getMainRenderTarget(), ni -> {
                try {
                    // The callback can run after stop. Checking the flag keeps frames out of a
                    // session that is finishing.
                    if (!s.stopRequested) {
                        BufferedImage bi = toBufferedImage(ni);
                        // offer drops the frame when 8 are already waiting rather than blocking
                        // the render thread.
                        s.queue.offer(bi); // drop if encoder is behind — don't block render
                    }
                } catch (Throwable ignored) {
                } finally {
                    // The NativeImage is closed on every path, even when the conversion throws.
                    ni.close();
                }
            });
        } catch (Throwable ignored) {
            // A failed capture just skips this frame.
        }
    }

    /** NativeImage stores ABGR ints; AWT expects RGB. Swap R and B channels. */
    private static BufferedImage toBufferedImage(NativeImage ni) {
        int w = ni.getWidth(), h = ni.getHeight();
        int[] abgr = ni.getPixelsABGR();
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            int v = abgr[i];
            // The low byte is red in this layout, so it becomes bits 16..23 of the RGB int.
            int r = v & 0xFF;
            int g = (v >> 8) & 0xFF;
            int b = (v >> 16) & 0xFF;
            // Alpha is dropped.
            rgb[i] = (r << 16) | (g << 8) | b;
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(0, 0, w, h, rgb, 0, w);
        return bi;
    }
}
