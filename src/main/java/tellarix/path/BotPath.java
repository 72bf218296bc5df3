package tellarix.path;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * A walkable route: an ordered list of points, in one dimension. The shape of a path is
 * how it repeats and which way it walks.
 */
public final class BotPath {
    public final String name;
    public String dimension;

    public enum Mode { ONCE, LOOP, PINGPONG }

    /** How the walker moves between points. */
    public enum Walk { WALK, SPRINT, BUNNYHOP }

    public final List<Vec3> points = new ArrayList<>();
    public Mode mode = Mode.LOOP;
    public Walk walk = Walk.WALK;

    public BotPath(String name, String dimension) {
        this.name = name;
        this.dimension = dimension;
    }

    public int size() {
        return points.size();
    }

    /** Total length walked end to end, for telling the player what they built. */
    public double length() {
        double d = 0;
        for (int i = 1; i < points.size(); i++) {
            d += points.get(i - 1).distanceTo(points.get(i));
        }
        // Only a loop of three or more points walks back to its start; with two points the return
        // leg would just repeat the first one.
        if (mode == Mode.LOOP && points.size() > 2) {
            d += points.get(points.size() - 1).distanceTo(points.get(0));
        }
        return d;
    }

    /** Point at {@code index}, or null beyond the end, for the walker to advance safely. */
    public Vec3 pointAt(int index) {
        // Out of range on either side gives null rather than an exception.
        return index < 0 || index >= points.size() ? null : points.get(index);
    }
}
