package tellarix.combat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.compat.McCompat;

/**
 * Lightweight data logger for diagnosing bot combat. Records every player within {@link #FOCUS_RANGE}
 * of the focused player each server tick (position, rotation, health, state), plus one-shot rows
 * when a player lands a hit (HIT) or raises/lowers a shield (SHIELD_UP / SHIELD_DOWN). Bot players
 * are flagged in the isBot column. Writes a CSV.
 */
public final class CombatRecorder {
    private CombatRecorder() {}

    /**
     * Compared against squared distances, so the effective check is distanceToSqr > 2304 (48 *
     * 48), with no square root needed.
     */
    private static final double FOCUS_RANGE = 48.0;
    /**
     * The header counts as a row. The cap is only checked after a full tick, so the total can pass
     * it by up to one tick's rows.
     */
    private static final int MAX_ROWS = 400_000;
    private static final String HEADER =
            "tick,kind,name,isBot,x,y,z,yaw,pitch,health,blocking,sprinting,onGround,attackCharge,"
            + "target,damage,crit,targetBlocking";

    /**
     * Every public method is static synchronized, so all of the state below is read and written
     * under the class lock.
     */
    private static volatile boolean recording = false;
    private static String focusName = null;
    private static int tick = 0;
    private static long startMillis = 0L;
    private static final List<String> rows = new ArrayList<>();
    private static final Map<String, Boolean> prevShieldHeld = new HashMap<>(); // player name → shield held last tick

    public static synchronized boolean isRecording() { return recording; }

    /**
     * Resets everything and writes the header first, so a row count of 1 means no data yet.
     * Calling this mid-recording discards any rows not yet written.
     */
    public static synchronized void start(String focus, long nowMillis) {
        recording = true;
        focusName = focus;
        tick = 0;
        startMillis = nowMillis;
        rows.clear();
        prevShieldHeld.clear();
        rows.add(HEADER);
    }

    /** Stops recording and writes the CSV. Returns the file path, or null if nothing was recorded. */
    public static synchronized String stop(MinecraftServer server) {
        // A recording halted by the row cap still has its rows pending and must be written.
        if (!recording && rows.isEmpty()) return null;
        recording = false;
        // Only the header is present, so no file is created and the result is null.
        if (rows.size() <= 1) { rows.clear(); return null; }
        try {
            Path dir = server.getServerDirectory().resolve("tellarix-recordings");
            Files.createDirectories(dir);
            // The name comes from the start time alone, so Files.write overwrites an earlier file
            // with the same startMillis.
            Path file = dir.resolve("combat-" + startMillis + ".csv");
            Files.write(file, rows);
            rows.clear();
            return file.toString();
        } catch (IOException e) {
            // Rows are dropped on failure too. The error comes back as a string starting with
            // "ERROR: " rather than null, so callers can tell it apart from "nothing recorded".
            rows.clear();
            return "ERROR: " + e.getMessage();
        }
    }

    /** Called once per server tick. */
    public static synchronized void onServerTick(MinecraftServer server) {
        if (!recording) return;
        tick++;
        // Null when no focus name was given or that player is offline.
        ServerPlayer focus = focusName != null
            ? server.getPlayerList().getPlayerByName(focusName) : null;
        // If the target left, keep logging everyone (bounded by tick + cap); else use focus range.
        Vec3 center = focus != null ? focus.position() : null;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive()) continue;
            // The focus player is always recorded. Dead players are skipped and do not update
            // prevShieldHeld.
            boolean isFocus = p.getName().getString().equals(focusName);
            if (center != null && !isFocus && p.position().distanceToSqr(center) > FOCUS_RANGE * FOCUS_RANGE)
                continue;
            recordState(p);
        }
        if (rows.size() >= MAX_ROWS) recording = false; // hard cap so a forgotten recording can't OOM
    }

    /** One-shot event when a player dealt a hit. */
    public static synchronized void logHit(ServerPlayer attacker, ServerPlayer victim, float damage) {
        if (!recording) return;
        // Judged only from the attacker's state at log time: airborne, moving down, some fall
        // distance, and not in water.
        boolean crit = !attacker.onGround() && attacker.getDeltaMovement().y < 0
                && attacker.fallDistance > 0 && !attacker.isInWater();
        rows.add(row("HIT", attacker, victim.getName().getString(), damage, crit,
                victim.isBlocking()));
    }

    private static void recordState(ServerPlayer p) {
        String name = p.getName().getString();
        boolean shieldHeld = p.isUsingItem() && p.getUseItem().is(Items.SHIELD);
        Boolean prev = prevShieldHeld.get(name);
        // Both sides are unboxed for the comparison. A first sighting stores the state without
        // emitting an event.
        if (prev == null || prev != shieldHeld) {
            prevShieldHeld.put(name, shieldHeld);
            if (prev != null) {                                    // skip the very first observation
                rows.add(row(shieldHeld ? "SHIELD_UP" : "SHIELD_DOWN", p, "", 0f, false, false));
            }
        }
        rows.add(row("STATE", p, "", 0f, false, false));
    }

    private static String row(String kind, ServerPlayer p, String target, float damage,
                              boolean crit, boolean targetBlocking) {
        // A player counts as a bot by the "tellarix" tag alone, not by its class.
        boolean isBot = McCompat.tags(p).contains("tellarix");
        boolean isEvent = !kind.equals("STATE");
        boolean isHit = kind.equals("HIT");
        // The column order must match HEADER (18 columns). Rows other than HIT leave damage, crit
        // and targetBlocking empty.
        return String.join(",",
            Integer.toString(tick), kind, csv(p.getName().getString()), Boolean.toString(isBot),
            f(p.getX()), f(p.getY()), f(p.getZ()), f(p.getYRot()), f(p.getXRot()),
            f(p.getHealth()), Boolean.toString(p.isBlocking()), Boolean.toString(p.isSprinting()),
            Boolean.toString(p.onGround()), f(p.getAttackStrengthScale(0f)),
            csv(target),
            isHit ? f(damage) : "",
            isHit ? Boolean.toString(crit) : "",
            isEvent && isHit ? Boolean.toString(targetBlocking) : "");
    }

    /**
     * Locale.ROOT keeps the decimal point as '.', which would otherwise clash with the comma
     * delimiter. For example, 1.5 becomes "1.500".
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.3f", v); }
    /**
     * Fields are never quoted, so commas become underscores. Null becomes an empty field.
     */
    private static String csv(String s) { return s == null ? "" : s.replace(",", "_"); }
}
