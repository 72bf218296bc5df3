package tellarix.fakeplayer.bot.pathing;

/**
 * Where one {@link Moves} step from a cell ends, and what it costs. A cost of
 * {@link Double#POSITIVE_INFINITY} means the move is impossible. Reused between moves.
 */
public final class MoveResult {
    /** Feet cell the move ends in. */
    public int x, y, z;
    /** Cost of the move, about one per block walked. */
    public double cost = Double.POSITIVE_INFINITY;

    /** Back to "impossible" before the next move is applied. */
    public void reset() {
        x = 0;
        y = 0;
        z = 0;
        // Callers treat an infinite cost as no move and skip the result.
        cost = Double.POSITIVE_INFINITY;
    }
}
