package tellarix.stats;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.api.TellaRixApi;

/**
 * Anonymous usage stats beacon.
 *
 * WHAT:  a counter store (COUNTERS/COMMANDS adders), a batched background POST to {@link #ENDPOINT}, a payload(..) builder, and one stable random {@code install} id per world.
 * HOW:   event code calls {@link #inc}/{@link #add}/{@link #command} - these cost one LongAdder.add and no-op if disabled. Every {@link #POST_INTERVAL_TICKS} ticks the server
 *        thread calls {@link #tick(MinecraftServer)}, which snapshots the counters (bots-online/peak as gauges) into a payload and fires one async POST.
 *
 * Toggle: {@code statsEnabled} in settings. An empty {@link #ENDPOINT} also disables it.
 * The payload is an anonymous aggregate: counters, command counts, versions and gauges. The install id is a random UUID stored in
 * the world folder.
 */
public final class Stats {

    /*
     * Stats endpoint. Empty string = disabled (nothing accumulates, nothing is posted).
     * The system property tellarix.statsUrl, read at each post, sends the posts elsewhere.
     */
    private static final String ENDPOINT = "https://stats.telemetry.example/stats";

    /** Payload schema version. */
    private static final int SCHEMA = 3;

    /** Ticks between posts (20 ticks/sec).*/
    private static final int POST_INTERVAL_TICKS = 1200;
    private static final Duration TIMEOUT = Duration.ofSeconds(8);

    /*
     * Counter names, sent as keys under "totals".
     */
    public static final String BOTS_SPAWNED  = "bots_spawned";
    public static final String DAMAGE_DEALT  = "damage_dealt";
    public static final String BOT_KILLS     = "bot_kills";
    public static final String BOT_DEATHS    = "bot_deaths";
    public static final String WEBS_PLACED   = "webs_placed";

    /** Global counters; thread-safe adders. */
    private static final Map<String, LongAdder> COUNTERS = new ConcurrentHashMap<>();
    private static final Map<String, LongAdder> COMMANDS = new ConcurrentHashMap<>();

    /** Anonymous, stable, random per world, from its {@link #installId(MinecraftServer)}. */
    private static volatile String installId = null;
    /** The id file of the world that {@link #installId} was read for. */
    private static volatile Path installIdFile = null;

    /** Wall-clock start of this run, sent as {@code run_started}. Reset by {@link #clear()}. */
    private static volatile long startedAt = System.currentTimeMillis();

    /** High-water mark of simultaneous bots, updated in {@link #tick}. */
    private static volatile int peakBots = 0;
    private static int tickCounter = 0;

    /** Backoff in minutes for the Nth consecutive failed post; the last entry is the cap. A successful post resets it. */
    private static final int[] BACKOFF_MINUTES = {1, 2, 5, 15, 30, 60};
    private static volatile int failures = 0;
    private static volatile long nextAttempt = 0L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Stats() {}

    // === config gate ===

    /** True only if stats are turned on AND there is an endpoint. Gate ALL collection on this. */
    public static boolean enabled() {
        return BotSettings.statsEnabled && !ENDPOINT.isEmpty();
    }

    // === collection ===
    public static void add(String counter, long n) {
        // Zero and negative amounts are dropped, so totals only grow within a run.
        if (!enabled() || n <= 0) return;
        COUNTERS.computeIfAbsent(counter, k -> new LongAdder()).add(n);
    }
    public static void inc(String counter) { add(counter, 1); }

    /** Records one {@code /tellarix} subcommand as a count only, never the arguments.
     *  Names longer than 24 characters or with characters other than a-z and '_' are ignored. */
    public static void command(String sub) {
        if (!enabled() || sub == null || sub.isEmpty()) return;
        String key = sub.toLowerCase(Locale.ROOT);
        // The check runs on the lowercased key, so mixed-case names are counted under their
        // lowercase form. Anything with digits, '-' or spaces is dropped.
        if (key.length() > 24 || !key.matches("[a-z_]+")) return;
        COMMANDS.computeIfAbsent(key, k -> new LongAdder()).add(1);
    }

    // === scheduling (call once per server tick) ===

    /** Call on the server thread each tick. Cheap when disabled. Every {@link #POST_INTERVAL_TICKS} ticks it snapshots and (failure-aware) posts. */
    public static void tick(MinecraftServer server) {
        // Resetting the counter while disabled means re-enabling waits a full interval before the
        // first post.
        if (!enabled()) { tickCounter = 0; return; }

        // Bot count is sampled every enabled tick, not only on post ticks, so a short spike
        // between posts still raises the peak.
        int online = TellaRixApi.listBots().size();
        if (online > peakBots) peakBots = online;

        if (++tickCounter < POST_INTERVAL_TICKS) return;
        // The counter resets before the backoff check, so during backoff posts can only happen on
        // interval boundaries. The real gap is the backoff rounded up to the next 1200-tick (60 s)
        // boundary.
        tickCounter = 0;                                  // EVERY interval: post or not.

        // While backing off, skip intervals until nextAttempt has passed.
        if (System.currentTimeMillis() < nextAttempt) return;

        post(server, online);
    }

    /** Minutes to back off for the Nth consecutive failure (capped at the last schedule entry). 0 => no backoff. */
    static int backoffMinutes(int n) {
        if (n <= 0) return 0;
        // The index is clamped to the last slot. The third failure gives 5 minutes, and the tenth
        // gives 60.
        int idx = Math.min(n - 1, BACKOFF_MINUTES.length - 1);
        return BACKOFF_MINUTES[idx];
    }

    /** Updates backoff state from a post outcome. SUCCESS => reset fully.
     *  FAILURE => count it and push nextAttempt out by the current schedule slot. */
    static void noteResult(boolean ok, long now) {
        if (ok) {
            failures = 0;
            nextAttempt = 0L;
        } else {
            failures++;
            // Failure 1 sets nextAttempt to now + 60,000 ms. Failure 4 sets it to now + 900,000
            // ms.
            nextAttempt = now + backoffMinutes(failures) * 60_000L;
        }
    }

    /** Fires ONE asynchronous POST of the current snapshot. Never blocks the tick, never throws. Success/failure drives {@link #noteResult(boolean, long)}. */
    private static void post(MinecraftServer server, int botsOnline) {
        String body;
        try {
            body = payload(server, botsOnline).toString();
        } catch (Exception e) {
            // A payload failure changes neither failures nor nextAttempt, so the next interval
            // tries again with no backoff.
            return; // payload could not be built; skip this interval
        }
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("tellarix.statsUrl", ENDPOINT)))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // The callback runs on an HTTP client thread, not the server thread, which is why
            // failures and nextAttempt are volatile.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        // Only a 2xx response counts as success. Redirects are followed first, so
                        // a 3xx that resolves still counts as success.
                        boolean ok = err == null && resp != null
                                && resp.statusCode() >= 200 && resp.statusCode() < 300;
                        noteResult(ok, System.currentTimeMillis());
                    });
        } catch (Exception e) {
            noteResult(false, System.currentTimeMillis()); // synchronous failure (bad URL etc.) counts the same.
        }
    }

    // === payload (the aggregate you POST) ===

    /** Builds the JSON payload SNAPSHOT without resetting the counters. */
    public static JsonObject payload(MinecraftServer server, int botsOnline) {
        JsonObject o = new JsonObject();
        o.addProperty("schema", SCHEMA);
        o.addProperty("install", installId(server));
        o.addProperty("run_started", startedAt);
        o.addProperty("mod_version", modVersion());
        o.addProperty("mc_version", server.getServerVersion());
        o.addProperty("uptime_s", (System.currentTimeMillis() - startedAt) / 1000L);

        JsonObject totals = new JsonObject(); // any category, sums are per this run.
        // LongAdder.sum() is not an atomic snapshot, so increments made during the loop may or may
        // not be included. Counters are never reset by posting, so each post carries run-to-date
        // totals.
        for (var e : COUNTERS.entrySet()) totals.addProperty(e.getKey(), e.getValue().sum());
        o.add("totals", totals);

        // Which /tellarix commands are used, as counts.
        JsonObject cmds = new JsonObject();
        for (var e : COMMANDS.entrySet()) cmds.addProperty(e.getKey(), e.getValue().sum());
        o.add("commands", cmds);

        JsonObject gauges = new JsonObject(); // instantaneous, not summed:
        gauges.addProperty("bots_online", botsOnline); // current
        gauges.addProperty("peak_bots", peakBots); // watermark this run
        o.add("gauges", gauges);
        return o;
    }

    // === install identity ===

    /**
     * Stable anonymous id for THIS install, for the lifetime of the world: reads
     * {@code tellarix_install_id.txt} from the world save root, or generates
     * + persists a random UUID on first call. Lives with the world so a fresh world
     * (or folder wipe) regenerates it.
     */
    public static String installId(MinecraftServer server) {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("tellarix_install_id.txt");
        String cached = installId;
        // The double-checked read on the volatile field keeps the file I/O to a single call per
        // world, even with concurrent callers; another world reads its own file.
        if (cached != null && file.equals(installIdFile)) return cached; // fast path: already resolved
        synchronized (Stats.class) {
            if (installId != null && file.equals(installIdFile)) return installId;
            String id = null;
            try {
                if (Files.isReadable(file)) {
                    String read = Files.readString(file).trim();
                    // Only the length is checked. Any 36-character content is reused, and anything
                    // else is overwritten with a new UUID.
                    if (read.length() == 36) id = read;          // looks like a UUID -> reuse
                }
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    Files.writeString(file, id);                  // first call: make + persist
                }
            } catch (Exception e) {
                // If the read or write fails, the fallback id is cached for this process only. A
                // later run generates another one, since nothing was persisted.
                id = UUID.randomUUID().toString();                // unreadable file: still return one
            }
            installIdFile = file;
            installId = id;
            return id;
        }
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer(TellaRix.MOD_ID)
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    // === introspection / reset ===

    /** Consecutive failed posts since the last success (drives backoff). */
    public static int failureCount() {
        return failures;
    }

    /** Clears all counters + backoff and restarts the run clock. */
    public static void clear() {
        COUNTERS.clear();
        COMMANDS.clear();
        peakBots = 0;
        tickCounter = 0;
        failures = 0;
        nextAttempt = 0L;
        startedAt = System.currentTimeMillis();
    }
}
