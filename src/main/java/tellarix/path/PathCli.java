/*
 * Command handlers that build, inspect and hand out BotPath routes stored by PathManager. Each
 * edit changes the BotPath returned by PathManager in place and then calls persist. create records
 * the caller's position and dimension, and add refuses points from another dimension. show draws
 * the points and the legs between them with particles. assign, stop and spread pass bots to
 * PathWalker along with a starting point index. They return nothing and report only through chat.
 * The other handlers return 1 on success and 0 from fail.
 */
package tellarix.path;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /tellarix path ...} commands. Every change saves itself.
 */
public final class PathCli {

    private PathCli() {}

    /** Spacing of the particle line drawn between points, low enough to read, cheap enough. */
    private static final double LINE_STEP = 0.4;

    private static void ok(CommandSourceStack src, String msg) {
        // false keeps these replies to the caller instead of broadcasting them.
        src.sendSuccess(() -> Component.literal("[TellaRix] " + msg), false);
    }

    private static int fail(CommandSourceStack src, String msg) {
        src.sendFailure(Component.literal("[TellaRix] " + msg));
        return 0;
    }

    private static void persist(CommandSourceStack src) {
        // Saves through PathManager only when the source has a server.
        if (src.getServer() != null) PathManager.save(src.getServer());
    }

    // === Building the path ===

    public static int create(CommandSourceStack src, String name) {
        // A duplicate name is refused before anything is created.
        if (PathManager.exists(name)) {
            return fail(src, "A path called §e" + name + "§r already exists.");
        }
        // The dimension id is kept as a string, which add later compares with equals.
        String dim = src.getLevel().dimension().identifier().toString();
        BotPath p = PathManager.create(name, dim);
        // The first point is the caller's exact position, not snapped to a block.
        p.points.add(src.getPosition());
        persist(src);
        ok(src, "Created path §e" + name + "§r with its first point where you are standing. "
                + "§7Walk somewhere and run §f/tellarix path add " + name + "§7 to add the next one.");
        return 1;
    }

    public static int add(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");

        // A path stays in the dimension it was created in.
        String dim = src.getLevel().dimension().identifier().toString();
        if (!dim.equals(p.dimension)) {
            return fail(src, "That path is in §e" + p.dimension
                    + "§r — a path cannot cross dimensions.");
        }
        // The point is appended at the end, so the number reported is the new size. For example, a
        // second add reports "Point 3".
        p.points.add(src.getPosition());
        persist(src);
        ok(src, "Point §f" + p.size() + "§r added to §e" + name + "§r.");
        return 1;
    }

    /** {@code index} is 1-based, to match what {@code path info} lists. */
    public static int removePoint(CommandSourceStack src, String name, int index) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        // index is 1-based. On a path with no points every index fails, and the message reads
        // "points 1–0".
        if (index < 1 || index > p.size()) {
            return fail(src, "§e" + name + "§r has points 1–" + p.size() + ".");
        }
        // Converts to the 0-based list index. Later points shift down one, so their numbers in
        // path info change.
        p.points.remove(index - 1);
        persist(src);
        ok(src, "Removed point §f" + index + "§r; §e" + name + "§r now has §f" + p.size() + "§r.");
        return 1;
    }

    public static int delete(CommandSourceStack src, String name) {
        // PathManager.delete returns false when the name is unknown, and nothing is saved.
        if (!PathManager.delete(name)) return fail(src, "No path called §e" + name + "§r.");
        persist(src);
        ok(src, "Deleted path §e" + name + "§r.");
        return 1;
    }

    // === Looking at it ===

    public static int list(CommandSourceStack src) {
        List<BotPath> all = PathManager.all();
        if (all.isEmpty()) {
            ok(src, "No paths yet. §7Make one with §f/tellarix path create <name>§7.");
            return 1;
        }
        ok(src, "Paths:");
        for (BotPath p : all) {
            // Length is rounded to whole blocks with %.0f. Mode and walk are shown as lowercase
            // enum names.
            src.sendSuccess(() -> Component.literal("  §e" + p.name + "§r §7— "
                    + p.size() + " points, " + String.format("%.0f", p.length()) + " blocks, "
                    + p.mode.name().toLowerCase() + ", " + p.walk.name().toLowerCase()), false);
        }
        return 1;
    }

    public static int info(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        ok(src, "§e" + p.name + "§r — §f" + p.size() + "§r points, §f"
                + String.format("%.0f", p.length()) + "§r blocks, mode §f"
                + p.mode.name().toLowerCase() + "§r, walk §f" + p.walk.name().toLowerCase()
                + "§r, in §f" + p.dimension);
        int i = 1;
        for (Vec3 v : p.points) {
            // Copies the counter into a fresh local because the lambda cannot capture the changing
            // i.
            int n = i++;
            src.sendSuccess(() -> Component.literal(String.format("  §7%d.§r %.1f %.1f %.1f",
                    n, v.x, v.y, v.z)), false);
        }
        return 1;
    }

    public static int mode(CommandSourceStack src, String name, String modeRaw) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        try {
            // Matching ignores case, so "PingPong" becomes PINGPONG. Any other word throws
            // IllegalArgumentException, which leaves the old mode in place and skips the save.
            p.mode = BotPath.Mode.valueOf(modeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fail(src, "Mode is §eonce§r, §eloop§r or §epingpong§r.");
        }
        persist(src);
        ok(src, "§e" + name + "§r is now §f" + p.mode.name().toLowerCase() + "§r.");
        return 1;
    }

    public static int walk(CommandSourceStack src, String name, String walkRaw) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        try {
            // Parsed the same way as mode. An unknown word leaves walk unchanged.
            p.walk = BotPath.Walk.valueOf(walkRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fail(src, "Walk type is §ewalk§r, §esprint§r or §ebunnyhop§r.");
        }
        persist(src);
        ok(src, "Bots on §e" + name + "§r now §f" + p.walk.name().toLowerCase() + "§r.");
        return 1;
    }

    /** Draw the points and the legs between them, so you can see what you built. */
    public static int show(CommandSourceStack src, String name) {
        BotPath p = PathManager.get(name);
        if (p == null) return fail(src, "No path called §e" + name + "§r.");
        // Binds lvl for sendParticles, which needs a ServerLevel.
        if (!(src.getLevel() instanceof ServerLevel lvl)) {
            return fail(src, "Not in a world.");
        }
        // An empty path is refused before any particles are sent.
        if (p.size() == 0) return fail(src, "§e" + name + "§r has no points yet.");

        for (Vec3 v : p.points) {
            // Six particles per point, lifted 0.4 blocks and scattered a little, mark each stop.
            lvl.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    v.x, v.y + 0.4, v.z, 6, 0.15, 0.25, 0.15, 0);
        }

        // Count the legs the walker will actually take: a loop walks back to its start.
        int segments = p.mode == BotPath.Mode.LOOP && p.size() > 2 ? p.size() : p.size() - 1;
        // A loop of 4 points draws 4 legs, including the leg from point 4 back to point 1. A loop
        // of 2 points draws only 1 leg, matching length(), which adds the closing leg only above 2
        // points. ONCE or PINGPONG with 4 points draws 3 legs.
        for (int i = 0; i < segments; i++) {
            Vec3 a = p.points.get(i);
            // The modulo wraps only the closing leg of a loop back to point 0. For other modes i+1
            // never reaches size.
            Vec3 b = p.points.get((i + 1) % p.size());
            double len = a.distanceTo(b);
            // Steps every LINE_STEP from a toward b, stopping before b. A 2-block leg gets about
            // five particles. A zero-length leg, from two identical points, draws nothing, so
            // normalize is never applied to a zero vector.
            for (double d = 0; d < len; d += LINE_STEP) {
                Vec3 at = a.add(b.subtract(a).normalize().scale(d));
                lvl.sendParticles(ParticleTypes.WAX_OFF, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
            }
        }
        ok(src, "Showing §e" + name + "§r — §f" + p.size() + "§r points"
                + (p.mode == BotPath.Mode.LOOP ? " §7(closed loop)" : ""));
        return 1;
    }

    // === Sending bots along it ===

    public static void assign(CommandSourceStack src, String pathName, String botName) {
        // Only the path is checked here. The bot name goes to PathWalker as given.
        if (!PathManager.exists(pathName)) {
            fail(src, "No path called §e" + pathName + "§r.");
            return;
        }
        // assign always starts the bot at the first point, index 0.
        PathWalker.assign(botName, pathName, 0);
        ok(src, "§f" + botName + "§r is now walking §e" + pathName + "§r.");
    }

    public static void stop(CommandSourceStack src, String botName) {
        // A bot not on a path is answered with an ok message, not a failure.
        if (!PathWalker.isWalking(botName)) {
            ok(src, "§f" + botName + "§r was not on a path.");
            return;
        }
        PathWalker.clear(botName);
        ok(src, "§f" + botName + "§r stopped walking its path.");
    }

    /**
     * Start {@code botName} at the point matching its {@code ordinal} out of {@code total},
     * so several bots spread along the route instead of stacking at the first point.
     */
    public static void spread(CommandSourceStack src, String pathName, String botName,
                              int ordinal, int total) {
        BotPath p = PathManager.get(pathName);
        if (p == null) {
            fail(src, "No path called §e" + pathName + "§r.");
            return;
        }
        if (p.size() == 0) {
            fail(src, "§e" + pathName + "§r has no points.");
            return;
        }
        // Spaces start points by ordinal/total of the point count, rounded. With 5 points and
        // total 3, ordinals 0, 1 and 2 start at 0, 2 and 3. The modulo handles rounding up to
        // size: with 10 points, total 20 and ordinal 19, round(9.5) gives 10, which wraps to 0. A
        // total of 1 or less always starts at 0.
        int start = total <= 1 ? 0 : (int) Math.round((double) ordinal * p.size() / total) % p.size();
        PathWalker.assign(botName, pathName, start);
        // Reported 1-based to match path info.
        ok(src, "§f" + botName + "§r joined §e" + pathName + "§r at point §f" + (start + 1) + "§r.");
    }
}
