package tellarix.fakeplayer.bot.pathing;

import net.minecraft.world.level.Level;

/**
 * The steps a bot can take from one feet cell to the next. A straight step walks onto the
 * neighbouring cell at the same height, jumps up onto it when it is blocked, or drops down when
 * it has no floor; a diagonal step only walks at the same height and never cuts a corner.
 */
public enum Moves {
    /**
     * Offsets are (dx, dz): north is negative Z and east is positive X.
     */
    NORTH(0, -1),
    SOUTH(0, 1),
    EAST(1, 0),
    WEST(-1, 0),
    NORTH_EAST(1, -1),
    NORTH_WEST(-1, -1),
    SOUTH_EAST(1, 1),
    SOUTH_WEST(-1, 1);

    private static final double WALK_COST = 1.0;
    /**
     * About 1.414, because a diagonal step covers √2 blocks of ground.
     */
    private static final double DIAGONAL_COST = Math.sqrt(2.0);
    /** Extra cost per block jumped up. */
    private static final double JUMP_COST = 1.0;
    /** Extra cost per block dropped. */
    private static final double FALL_COST = 0.5;

    private final int dx;
    private final int dz;

    Moves(int dx, int dz) {
        this.dx = dx;
        this.dz = dz;
    }

    /**
     * Applies this step from the feet cell (x, y, z) and writes the cell it ends in and its cost
     * into {@code out}; the cost stays infinite when the step is impossible. {@code maxJump} is
     * the most whole blocks the bot can jump up, {@code maxFall} the most it may drop.
     */
    public void apply(Level level, int x, int y, int z, PathSettings s,
                      int maxJump, int maxFall, MoveResult out) {
        // The target cell is at the same height. Jumps and drops change only y.
        int nx = x + dx, nz = z + dz;
        // Both offsets are nonzero. Diagonals never jump or drop.
        if (dx != 0 && dz != 0) {
            // Both cells beside the corner must be free at feet and head height.
            if (!clear(level, x + dx, y, z, s) || !clear(level, x, y, z + dz, s)) return;
            if (MovementHelper.isWalkable(level, nx, y, nz, s)) set(out, nx, y, nz, DIAGONAL_COST);
            return;
        }
        if (MovementHelper.isWalkable(level, nx, y, nz, s)) {
            set(out, nx, y, nz, WALK_COST);
            return;
        }
        if (!MovementHelper.canPass(level, nx, y, nz, s)) {
            // Blocked at the feet: jump up onto the lowest standable cell, with head room above
            // the bot for the whole jump.
            for (int up = 1; up <= maxJump; up++) {
                // The cell over the bot's head must be free at each height of the rise. A low
                // ceiling above the bot ends the jump.
                if (!MovementHelper.canPass(level, x, y + 1 + up, z, s)) return;
                // The first standable height wins. A two-block jump costs 1 + 2 = 3.
                if (MovementHelper.isWalkable(level, nx, y + up, nz, s)) {
                    set(out, nx, y + up, nz, WALK_COST + JUMP_COST * up);
                    return;
                }
            }
            return;
        }
        // Free at the feet but not walkable: either a low ceiling, or no floor to drop from.
        if (!MovementHelper.canPass(level, nx, y + 1, nz, s)) return;
        // A drop of 3 blocks costs 1 + 0.5 × 3 = 2.5. Without floor within maxFall the step is
        // impossible.
        for (int down = 1; down <= maxFall; down++) {
            // The body falls through this cell; something it cannot pass ends the drop.
            if (!MovementHelper.canPass(level, nx, y - down, nz, s)) return;
            // The drop ends at the first standable cell. Lower cells are never looked at.
            if (MovementHelper.isWalkable(level, nx, y - down, nz, s)) {
                set(out, nx, y - down, nz, WALK_COST + FALL_COST * down);
                return;
            }
        }
    }

    private static boolean clear(Level level, int x, int y, int z, PathSettings s) {
        return MovementHelper.canPass(level, x, y, z, s) && MovementHelper.canPass(level, x, y + 1, z, s);
    }

    private static void set(MoveResult out, int x, int y, int z, double cost) {
        out.x = x;
        out.y = y;
        out.z = z;
        out.cost = cost;
    }
}
