// Stand-in for Minecraft: where a ray stopped.
package net.minecraft.world.phys;

public abstract class HitResult {
    private final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }

    /**
     * No ENTITY value here, unlike Minecraft's.
     */
    public enum Type { MISS, BLOCK }
}
