/*
 * Public entry points for off-screen POV clip recording of a bot. startRecording only prints a
 * notice, the stop methods and the frame-end hook do nothing, activeBots reports no bots, and
 * rendering stays false. Recording describes a per-bot session: a bounded frame queue, an encoder
 * and a daemon worker that drains the queue into the encoder, then finishes or deletes the output
 * file and prints diagnostic counts.
 */
package tellarix.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.DeltaTracker;

import org.jcodec.api.awt.AWTSequenceEncoder;

/**
 * Entry points for off-screen POV clip recording of a bot. Recording is not
 * supported on this build: starting only prints a notice and the other
 * methods do nothing.
 */
public final class BotPovOffscreen {

    /** Always false on this build: no off-screen pass is rendered. */
    public static final boolean rendering = false;

    private BotPovOffscreen() {}

    /** POV clip recording is disabled on this build; only prints a notice. */
    public static synchronized void startRecording(String botName) {
        // Only a console notice; no recording state is created or stored, so the stop methods have
        // nothing to release.
        System.out.println("[TellaRix] POV recording is not supported on Minecraft 26.2 — "
                + "the 26.x GUI render pipeline has no equivalent of the drawing calls the "
                + "overlay needs. Use the 1.21.11 build for POV clips.");
    }

    public static void stopRecording(String botName) {}

    public static void stopAll() {}

    public static Set<String> activeBots() {
        // Set.of() is immutable, so callers cannot add bots to the returned set.
        return Set.of();
    }

    /** No-op frame-end hook. */
    public static void onFrameEnd(DeltaTracker delta, boolean renderedLevel) {}

    // ------------------------------------------------------------------
    private static final class Recording {
        final String bot;
        final File outFile;
        final AWTSequenceEncoder encoder;
        /**
         * At most 8 frames can wait for the encoder at a time, which bounds the memory held by
         * pending images.
         */
        final BlockingQueue<BufferedImage> queue =
                new ArrayBlockingQueue<>(8);
        final Thread worker;
        volatile boolean stop = false;
        long lastCaptureNanos = 0L;

        RenderTarget target;

        // diagnostics
        volatile int captures = 0;
        volatile int callbacks = 0;
        volatile int queued = 0;
        volatile String lastErr = null;

        Recording(String bot, File outFile,
                  AWTSequenceEncoder encoder) {
            this.bot = bot;
            this.outFile = outFile;
            this.encoder = encoder;
            // The worker starts inside the constructor, so draining begins as soon as the
            // Recording exists; as a daemon thread it does not keep the JVM running.
            this.worker = new Thread(this::drain, "tellarix-pov-" + bot);
            this.worker.setDaemon(true);
            this.worker.start();
        }

        private void drain() {
            int frames = 0;
            try {
                // Setting stop does not end the loop while frames remain queued, so frames already
                // captured are still encoded; the 200 ms poll timeout lets the loop re-check stop
                // when no frame arrives.
                while (!stop || !queue.isEmpty()) {
                    BufferedImage img = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (img != null) {
                        encoder.encodeImage(img);
                        frames++;
                    }
                }
            } catch (Throwable t) {
                System.out.println("[TellaRix] POV encode error (" + bot + "): " + t);
            } finally {
                // finish runs even after an encode error so the file is closed, and a failure here
                // does not stop the report below.
                try { encoder.finish(); } catch (Throwable ignored) {}
                String diag = "captures=" + captures + " callbacks=" + callbacks
                        + " queued=" + queued + " encoded=" + frames
                        + (lastErr != null ? " err=" + lastErr : "");
                // With zero frames encoded the output file is deleted; the diag counts for
                // captures, callbacks and queued show how far frames got before being lost.
                if (frames == 0) {
                    try { outFile.delete(); } catch (Throwable ignored) {}
                    System.out.println("[TellaRix] POV '" + bot + "' captured NO frames — discarded. diag: " + diag);
                } else {
                    System.out.println("[TellaRix] POV recording saved: " + outFile.getAbsolutePath() + "  diag: " + diag);
                }
            }
        }
    }


}
