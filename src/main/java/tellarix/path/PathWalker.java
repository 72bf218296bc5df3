/*
 * Drives bots along stored paths, keeping one immutable per-bot assignment (path name, index,
 * direction, stuck counter, done flag) that is replaced on every change. Callers assign a path,
 * then call tick once per server tick for each bot. tick picks the current target point, advances
 * it on arrival or after too long without arriving, and hands the target to the caller's chase
 * callback. It also sets sprinting or jumping from the path's walk style.
 */
package tellarix.path;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;

public final class PathWalker {

    /**
     * Distance in blocks within which a point counts as reached.
     */
    private static final double ARRIVE = 1.6;
    /**
     * Non-arrival ticks tolerated on one point. The check is strict, so the skip happens on the
     * 202nd tick without arrival.
     */
    private static final int STUCK_TICKS = 200;

    private record Assignment(String pathName, int index, int dir, int ticksOnPoint, boolean done) {}

    private static final Map<String, Assignment> ASSIGNED = new HashMap<>();

    private PathWalker() {}

    private static String key(String botName) {
        return botName.toLowerCase(Locale.ROOT);
    }

    public static void assign(String botName, String pathName, int startIndex) {
        // Starts moving forward with a fresh stuck counter. startIndex is not checked here; tick
        // drops the assignment if pointAt gives null for it.
        ASSIGNED.put(key(botName), new Assignment(pathName, startIndex, 1, 0, false));
    }

    public static void clear(String botName) {
        ASSIGNED.remove(key(botName));
    }

    public static boolean isWalking(String botName) {
        return ASSIGNED.containsKey(key(botName));
    }

    public static String pathOf(String botName) {
        Assignment a = ASSIGNED.get(key(botName));
        return a == null ? null : a.pathName;
    }

    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        String botName = bot.getName().getString();
        Assignment a = ASSIGNED.get(key(botName));
        // A finished assignment stays in the map, so isWalking still reports true until clear is
        // called.
        if (a == null || a.done) return false;

        BotPath path = PathManager.get(a.pathName);
        if (path == null || path.size() == 0) {
            ASSIGNED.remove(key(botName));
            return false;
        }

        String botDim = bot.level().dimension().identifier().toString();
        // In another dimension the assignment is kept but paused, and it resumes when the bot
        // returns.
        if (!botDim.equals(path.dimension)) return false;

        Vec3 goal = path.pointAt(a.index);
        if (goal == null) { ASSIGNED.remove(key(botName)); return false; }

        // arrived at this point -> advance
        if (bot.position().distanceTo(goal) <= ARRIVE) {
            Assignment next = advance(path, a);
            ASSIGNED.put(key(botName), next);
            if (next.done) {
                BotCommands.stopMoving(server, botName);
                return true;
            }
            goal = path.pointAt(next.index);
            // No chase this tick; the next tick targets the new point.
            if (goal == null) return true;
        } else {
            // stuck -> skip to the next point
            if (a.ticksOnPoint > STUCK_TICKS) {
                Assignment next = advance(path, a);
                ASSIGNED.put(key(botName), next);
                // Returns without chasing, so the new point is targeted from the next tick.
                return true;
            }
            ASSIGNED.put(key(botName), new Assignment(a.pathName, a.index, a.dir, a.ticksOnPoint + 1, false));
        }

        // The walker only picks the target; actual movement is left to the caller's callback.
        chase.accept(goal);
        applyWalkStyle(bot, server, botName, path.walk);
        return true;
    }

    private static Assignment advance(BotPath path, Assignment a) {
        int last = path.size() - 1;
        // Example with 4 points (last = 3), index 3, dir 1: i = 4. LOOP wraps it to 0, and
        // PINGPONG turns dir to -1 with i = 2.
        int i = a.index + a.dir;
        int dir = a.dir;
        switch (path.mode) {
            case LOOP: {
                if (i > last) i = 0;
                if (i < 0) i = last;
                break;
            }
            case PINGPONG: {
                // For a single point (last = 0) both bounds clamp i to 0, so the bot stays on that
                // point while dir flips each time.
                if (i > last) { dir = -1; i = Math.max(0, last - 1); }
                else if (i < 0) { dir = 1; i = Math.min(last, 1); }
                break;
            }
            case ONCE: {
                // Keeps the last index and marks the assignment done, which makes tick stop the
                // bot.
                if (i > last || i < 0) return new Assignment(a.pathName, a.index, dir, 0, true);
                break;
            }
            default:
                break;
        }
        return new Assignment(a.pathName, i, dir, 0, false);
    }

    private static void applyWalkStyle(ServerPlayer bot, MinecraftServer server, String botName, BotPath.Walk walk) {
        switch (walk) {
            case WALK -> bot.setSprinting(false);
            case SPRINT -> bot.setSprinting(true);
            case BUNNYHOP -> {
                bot.setSprinting(true);
                // Jumps only when on the ground, so one jump is issued per landing rather than
                // every tick.
                if (bot.onGround()) BotCommands.jumpOnce(server, botName);
            }
        }
    }

}
