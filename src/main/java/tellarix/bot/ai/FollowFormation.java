package tellarix.bot.ai;

import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for body-anchored follow formations.
 *
 * <p>Slots are expressed in the LEADER's local frame — {@code {back, side}} metres (+back =
 * trailing the leader, +side = leader's right). For the wedge the slots within one ROW share the
 * same {@code back} and advance side-by-side as {@code index} increases (row 0, then row 1, …), so
 * the wedge widens behind the leader. Pure maths, no game state.
 *
 * <ul>
 *   <li>{@link Type#COLUMN} — a single-file line trailing the leader.</li>
 *   <li>{@link Type#LINE} — companions abreast (spread across the leader's beam).</li>
 *   <li>{@link Type#ROWS} — a block of rows of at most {@code rowWidth} behind the leader.</li>
 *   <li>{@link Type#TRIANGLE} — a widening arrow/V-wedge: row {@code r} holds {@code r+1}
 *     companions, starting with the nearest row then 2, then 3 ….</li>
 *   <li>{@link Type#GRID} — the same block as {@link Type#ROWS}.</li>
 *   <li>{@link Type#SQUARE} — nested hollow square rings centred on the leader, outermost first.</li>
 *   <li>{@link Type#CIRCLE} — concentric rings around the leader, outermost first.</li>
 *   <li>{@link Type#HEXAGON} — hexagonal rings around the leader; slot 0 is the centre.</li>
 *   <li>{@link Type#WALL} — a filled rectangle, first row level with the leader.</li>
 * </ul>
 */
public final class FollowFormation {

    /** Default size for the closed shapes and the wall width when no width is given. */
    public static final int DEFAULT_SIZE = 6;

    /** Block spacing = 2 so companions don't collide. */
    private static final double SPACING = 2.0;

    /** Default {@code rowWidth} for {@link Type#ROWS}/{@link Type#GRID} when no width is given. */
    public static final int DEFAULT_ROW_WIDTH = 3;

    public enum Type { NONE, COLUMN, LINE, ROWS, TRIANGLE, GRID, SQUARE, CIRCLE, HEXAGON, WALL }

    /** Shapes laid out around the leader rather than trailing behind it. */
    public static boolean isCentred(Type t) {
        return t == Type.SQUARE || t == Type.CIRCLE || t == Type.HEXAGON || t == Type.WALL;
    }

    /** Shapes that keep their orientation fixed in the world. */
    public static boolean worldAligned(Type t) {
        return t == Type.SQUARE || t == Type.CIRCLE || t == Type.HEXAGON;
    }

    private FollowFormation() {}

    /** Parse a user-typed formation name; unknown or {@code none} → {@link Type#NONE}. */
    public static Type fromString(String s) {
        if (s == null) return Type.NONE;
        return switch (s.toLowerCase()) {
            case "column", "col", "file", "vertical", "line-vertical" -> Type.COLUMN;
            case "line", "abreast", "horizontal" -> Type.LINE;
            case "rows", "row" -> Type.ROWS;
            case "triangle", "wedge", "v", "arrow" -> Type.TRIANGLE;
            case "grid" -> Type.GRID;
            case "square", "box" -> Type.SQUARE;
            case "circle", "ring", "round", "surround" -> Type.CIRCLE;
            case "hexagon", "hex", "hexagonal" -> Type.HEXAGON;
            case "wall", "shieldwall", "shield_wall", "phalanx" -> Type.WALL;
            default -> Type.NONE;
        };
    }

    public static String[] names() {
        return new String[] {
            "column", "line", "rows", "triangle", "grid", "square", "circle", "hexagon", "wall"
        };
    }

    /**
     * Leader-local offset for slot {@code index} of {@code n} companions, as {@code {back, side}}.
     * @param rowWidth slots per row for the deep shapes; {@code <= 0} → {@link #DEFAULT_ROW_WIDTH}.
     */
    public static double[] localOffset(Type type, int index, int n, int rowWidth) {
        double s = SPACING;
        int w = rowWidth > 0 ? rowWidth : DEFAULT_ROW_WIDTH;
        switch (type) {
            case COLUMN: return new double[] { (index + 1) * s, 0.0 };

            case LINE: {
                // One row behind the leader, centred laterally.
                return new double[] { s, (index - (n - 1) / 2.0) * s };
            }

            case ROWS:
            case GRID: {
                // Fill rows of at most `w` slots, rows centred laterally. Row 0 is the farthest
                // back; the last row sits directly behind the leader.
                int depth = (n + w - 1) / w;          // rows needed for n slots
                int row = index / w;                   // 0 = rearmost row
                int col = index % w;
                // Only the final row can be short; its rowSize keeps that partial row centred too.
                int rowSize = Math.min(w, n - row * w);
                // Row 0 sits depth*s back, so with 3 rows it trails at 6 m and the last row sits
                // at 2 m.
                double back = (depth - row) * s;       // last row @ s, earlier rows farther
                double side = (col - (rowSize - 1) / 2.0) * s;
                return new double[] { back, side };
            }

            case TRIANGLE: {
                // Widening V/arrow behind the leader: row r has r+1 slots (nearest row first).
                int r = 0, start = 0;
                // Skips whole rows while the next row still ends at or before index: index 3 lands
                // in row 2 (slots 3..5) at col 0.
                while (start + (r + 1) <= index) { start += r + 1; r++; }
                int col = index - start;
                int rowSize = r + 1;
                // Row r trails at (r+1) spacings; its r+1 slots are centred, so row 1 sits at
                // sides -1 and +1 m.
                return new double[] { (r + 1) * s, (col - (rowSize - 1) / 2.0) * s };
            }

            case SQUARE:
                return squareOffset(index, size(rowWidth), s);

            case CIRCLE:
                return circleOffset(index, size(rowWidth), s);

            case HEXAGON:
                return hexOffset(index, s);

            case WALL: {
                // A filled rectangle: first row level with the leader, further rows behind it.
                int cols = size(rowWidth);
                int row = index / cols;
                int col = index % cols;
                int rowSize = Math.min(cols, n - row * cols);
                // Row 0 has back 0, so the first wall row stands level with the leader rather than
                // behind.
                return new double[] { row * s, (col - (rowSize - 1) / 2.0) * s };
            }

            case NONE:
            default:
                return new double[] { 0.0, 0.0 };
        }
    }

    /** Width/size target for the closed shapes; {@code <= 0} → {@link #DEFAULT_SIZE}. */
    private static int size(int rowWidth) {
        return rowWidth > 0 ? rowWidth : DEFAULT_SIZE;
    }

    /** Hollow square rings centred on the leader, outermost ring first. */
    private static double[] squareOffset(int index, int maxWidth, double s) {
        int width = Math.max(1, maxWidth);
        int ring = 0;
        int start = 0;
        while (true) {
            int side = width - ring * 2;
            // When the side reaches zero every ring is full, and later indexes fall to the centre
            // offset below.
            if (side <= 0) break;
            // A ring of side k holds its perimeter, 4k-4 cells; a 1-wide centre ring holds one.
            // Width 6 gives rings of 20, 12 and 4 slots, 36 in all.
            int cap = side <= 1 ? 1 : side * 4 - 4;
            if (index < start + cap) {
                int i = index - start;
                int row;
                int col;
                if (side <= 1) {
                    row = ring;
                    col = ring;
                } else if (i < side) {
                    // Top edge.
                    col = ring + i;
                    row = ring;
                } else if (i < side + (side - 1)) {
                    // Right edge, excluding the top-right corner already used.
                    col = ring + side - 1;
                    row = ring + 1 + (i - side);
                } else if (i < side + 2 * (side - 1)) {
                    // Bottom edge, excluding the corner already used.
                    int t = i - (side + side - 1);
                    col = ring + side - 2 - t;
                    row = ring + side - 1;
                } else {
                    // Left edge, excluding both bottom and top corners.
                    int t = i - (side + 2 * (side - 1));
                    col = ring;
                    row = ring + side - 2 - t;
                }
                // Cells are counted from the top-left corner, so subtract the middle of the width
                // to centre the square on the leader; width 6 puts centre at 2.5.
                double centre = (width - 1) / 2.0;
                return new double[] { (row - centre) * s, (col - centre) * s };
            }
            start += cap;
            ring++;
        }
        return new double[] { 0.0, 0.0 };
    }

    /** Concentric rings around the leader, outermost first, each shrinking by one spacing. */
    private static double[] circleOffset(int index, int maxWidth, double s) {
        // Radius is half the span of maxWidth-1 spacings, floored at one spacing: size 6 gives
        // 5*2/2 = 5.0 m, size 1 or 2 gives 1.0 m.
        double radius = Math.max(1, maxWidth - 1) * s / 2.0;
        int start = 0;
        // Rings stop once the radius is 0.5 or less; indexes past the last ring all fall back to
        // the leader's own position.
        while (radius > 0.5) {
            // Slots per ring are as many as fit at one spacing around the circumference, at least
            // one; radius 5 gives floor(31.4/2) = 15, then radius 3 gives 9, radius 1 gives 3.
            int cap = Math.max(1, (int) Math.floor(Math.PI * 2.0 * radius / s));
            if (index < start + cap) {
                int i = index - start;
                double angle = Math.PI * 2.0 * i / cap;
                return new double[] { Math.cos(angle) * radius, Math.sin(angle) * radius };
            }
            start += cap;
            radius -= s;
        }
        return new double[] { 0.0, 0.0 };
    }

    /** Hexagonal rings: slot 0 is the centre, rings r≥1 have 6r cells (at most 63 rings). */
    private static double[] hexOffset(int index, double s) {
        if (index == 0) return new double[] { 0.0, 0.0 };
        int remaining = index - 1;
        int ring = 1;
        // Rings are capped at 63 so a huge index cannot loop without end; 1 + 3*63*64 slots fit
        // before the leader-position fallback.
        while (ring < 64) {
            int cap = 6 * ring;
            if (remaining < cap) {
                int side = remaining / ring;
                int stride = remaining % ring;
                double radius = ring * s;
                double a0 = Math.toRadians(60.0 * side);
                double a1 = Math.toRadians(60.0 * (side + 1));
                double x0 = Math.cos(a0) * radius, z0 = Math.sin(a0) * radius;
                double x1 = Math.cos(a1) * radius, z1 = Math.sin(a1) * radius;
                // Slots walk along each hex edge from one corner towards the next; stride/ring is
                // the fraction of the way, so a corner is never repeated.
                double t = (double) stride / ring;
                return new double[] { x0 + (x1 - x0) * t, z0 + (z1 - z0) * t };
            }
            remaining -= cap;
            ring++;
        }
        return new double[] { 0.0, 0.0 };
    }

    /** Centre-hold shapes whose local slot 0 is the centre cell. */
    public static boolean reservesCentre(Type type) {
        return type == Type.HEXAGON;
    }

    /**
     * World slot with optional centre reservation: when the centre is taken, companions of a
     * centre-holding shape fill slots 1..n instead.
     */
    public static Vec3 slotWorld(Type type, int index, int n, int rowWidth, Vec3 leaderPos, float leaderYawDeg,
            boolean centreTaken) {
        // Centre-holding shapes move every companion one slot outward and count the taken centre
        // in n, so slot 0 is left to whoever holds it.
        boolean shift = centreTaken && reservesCentre(type);
        return slotWorld(type, shift ? index + 1 : index, shift ? n + 1 : n, rowWidth, leaderPos, leaderYawDeg);
    }

    /**
     * Which position companion {@code index} of {@code n} should stand on, given the leader's
     * position and facing (yaw, degrees). {@link Type#NONE} returns the leader's own position.
     *
     * Minecraft yaw 0 faces +Z; forward = (-sin, cos) and leader-right = (cos, sin).
     */
    public static Vec3 slotWorld(Type type, int index, int n, int rowWidth, Vec3 leaderPos, float leaderYawDeg) {
        if (type == Type.NONE) return leaderPos;
        // n is raised to at least 1 so the per-row centring maths never sees an empty formation.
        double[] off = localOffset(type, index, Math.max(1, n), rowWidth);
        double back = off[0], side = off[1];
        double yaw = Math.toRadians(leaderYawDeg);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);   // leader forward
        double rx = Math.cos(yaw), rz = Math.sin(yaw);    // leader right
        // Subtracting forward moves the slot behind the leader; positive side moves it to the
        // leader's right.
        double x = leaderPos.x - fx * back + rx * side;
        double z = leaderPos.z - fz * back + rz * side;
        // Height is taken from the leader; the slot is not snapped to terrain here.
        return new Vec3(x, leaderPos.y, z);
    }
}
