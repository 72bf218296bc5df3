package tellarix.spawn;

import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;

/**
 * The spawn area: one axis-aligned box in a single dimension, stored in {@link BotSettings}.
 */
public final class SpawnArea {
    private static final int PLACEMENT_TRIES = 24;

    private SpawnArea() {}

    public static boolean isSet() {
        return BotSettings.spawnAreaDim != null && !BotSettings.spawnAreaDim.isBlank();
    }

    public static void clear() {
        BotSettings.spawnAreaDim = null;
    }

    /** Sets the area from two corners (any order), recording the dimension. */
    public static void set(String dimensionId, Vec3 a, Vec3 b) {
        // Only the dimension marks the area as set. clear() leaves the coordinates untouched, so
        // they only matter while a dimension is stored.
        BotSettings.spawnAreaDim = dimensionId;
        // Storing min and max per axis keeps X1<=X2, Y1<=Y2 and Z1<=Z2, which randomSpot's lerp
        // and its downward Y loop rely on.
        BotSettings.spawnAreaX1 = Math.min(a.x, b.x);
        BotSettings.spawnAreaY1 = Math.min(a.y, b.y);
        BotSettings.spawnAreaZ1 = Math.min(a.z, b.z);
        BotSettings.spawnAreaX2 = Math.max(a.x, b.x);
        BotSettings.spawnAreaY2 = Math.max(a.y, b.y);
        BotSettings.spawnAreaZ2 = Math.max(a.z, b.z);
    }

    public static String dimensionId() { return BotSettings.spawnAreaDim; }

    public static String describe() {
        if (!isSet()) return "not set";
        return String.format(Locale.ROOT, "%.0f %.0f %.0f to %.0f %.0f %.0f in %s",
                BotSettings.spawnAreaX1, BotSettings.spawnAreaY1, BotSettings.spawnAreaZ1,
                BotSettings.spawnAreaX2, BotSettings.spawnAreaY2, BotSettings.spawnAreaZ2,
                BotSettings.spawnAreaDim);
    }

    /** The level for the area's dimension, or null if it cannot be resolved. */
    public static ServerLevel level(MinecraftServer server) {
        if (!isSet()) return null;
        // A malformed dimension string gives null here rather than an exception, so the area
        // behaves as unresolvable.
        Identifier id = Identifier.tryParse(BotSettings.spawnAreaDim);
        if (id == null) return null;
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static final Random RNG = new Random();

    /** Random standable point inside the area, or null if the area's level cannot be resolved. */
    public static Vec3 randomSpot(MinecraftServer server) {
        ServerLevel level = level(server);
        if (level == null) return null;
        // Each try picks one random column and scans it top-down, so up to PLACEMENT_TRIES columns
        // are probed before the fallback.
        for (int attempt = 0; attempt < PLACEMENT_TRIES; attempt++) {
            double x = lerp(BotSettings.spawnAreaX1, BotSettings.spawnAreaX2, RNG.nextDouble());
            double z = lerp(BotSettings.spawnAreaZ1, BotSettings.spawnAreaZ2, RNG.nextDouble());
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            // Scanning from the top down returns the highest standable block in the column. The
            // floor casts make the Y range inclusive on both ends, e.g. Y1=63.7 and Y2=70.2 scan
            // y=70 down to 63.
            for (int y = (int) Math.floor(BotSettings.spawnAreaY2); y >= (int) Math.floor(BotSettings.spawnAreaY1); y--) {
                p.set((int) Math.floor(x), y, (int) Math.floor(z));
                // Adding 0.5 centres the point in the block on X and Z, and y is the feet block,
                // so the bot stands on the block below.
                if (standable(level, p)) return new Vec3(Math.floor(x) + 0.5, y, Math.floor(z) + 0.5);
            }
        }
        // Never found a standable spot via random sampling: fall back to the top center of the
        // area so callers still get an answer rather than null. It isn't guaranteed standable.
        return new Vec3((BotSettings.spawnAreaX1 + BotSettings.spawnAreaX2) / 2.0,
                BotSettings.spawnAreaY2,
                (BotSettings.spawnAreaZ1 + BotSettings.spawnAreaZ2) / 2.0);
    }

    /** A spot a bot could stand on: open body space with solid footing below. */
    private static boolean standable(Level level, BlockPos.MutableBlockPos p) {
        int x = p.getX(), y = p.getY(), z = p.getZ();
        // The same mutable position is reused for all three probes and then reset at the end, so
        // the caller's loop sees its own coordinates again.
        if (!level.getBlockState(p.set(x, y, z)).isAir()) return false; // feet
        if (!level.getBlockState(p.set(x, y + 1, z)).isAir()) return false; // head
        BlockState below = level.getBlockState(p.set(x, y - 1, z));
        p.set(x, y, z);
        // Footing must be neither air nor liquid; any other block state counts as solid enough.
        return !below.isAir() && !below.liquid();
    }

    /**
     * With t drawn from [0,1), the result lies in [a,b). Because set() keeps a <= b, a box from 10
     * to 20 yields values from 10 up to, but not including, 20.
     */
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
}
