// Stand-in for Minecraft: the six block faces and their axes.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
    }

    public static final class Plane {
        /**
         * HORIZONTAL is a List here, while in Minecraft Plane is an enum and HORIZONTAL is one of
         * its constants.
         */
        public static final java.util.List<Direction> HORIZONTAL = java.util.List.of(NORTH, EAST, SOUTH, WEST);

        private Plane() {}
    }
}
