package tellarix.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class BotPathTest {

    private static BotPath path(BotPath.Mode mode, Vec3... points) {
        BotPath p = new BotPath("p", "minecraft:overworld");
        p.mode = mode;
        p.points.addAll(java.util.List.of(points));
        return p;
    }

    @Test
    void onlyALoopOfThreeOrMorePointsWalksBackToItsStart() {
        Vec3 a = new Vec3(0, 64, 0), b = new Vec3(3, 64, 0), c = new Vec3(3, 64, 4);
        assertEquals(7.0, path(BotPath.Mode.ONCE, a, b, c).length(), 1e-9);
        assertEquals(12.0, path(BotPath.Mode.LOOP, a, b, c).length(), 1e-9);
        assertEquals(3.0, path(BotPath.Mode.LOOP, a, b).length(), 1e-9);
    }

    @Test
    void pointsOutsideThePathAreNull() {
        BotPath p = path(BotPath.Mode.PINGPONG, new Vec3(1, 2, 3));
        assertEquals(new Vec3(1, 2, 3), p.pointAt(0));
        assertNull(p.pointAt(1));
        assertNull(p.pointAt(-1));
    }
}
