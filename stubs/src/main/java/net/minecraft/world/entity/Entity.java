// Stand-in for Minecraft: an entity with position, rotation, motion, tags and plain physics.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private final Set<String> tags = new HashSet<>();
    private boolean onGround;
    public boolean horizontalCollision;
    public double fallDistance;
    private boolean removed;
    private Entity vehicle;
    private boolean sprinting;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public int getBlockY() { return (int) Math.floor(y); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = Math.max(-90f, Math.min(90f, xRot)); }

    /**
     * All entities share this 0.6 by 1.8 box; Minecraft sizes each by its type and pose.
     */
    public float getBbWidth() { return 0.6f; }
    public float getBbHeight() { return 1.8f; }
    public float getEyeHeight() { return getBbHeight() * 0.9f; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() { return getViewVector(1f); }

    public Vec3 getViewVector(float partial) {
        // The partial tick is ignored, unlike Minecraft, which blends old and new rotation.
        double yr = Math.toRadians(-yRot), xr = Math.toRadians(-xRot);
        double c = Math.cos(xr);
        return new Vec3(Math.sin(yr) * c, Math.sin(xr), Math.cos(yr) * c);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }

    public boolean onGround() { return onGround; }

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public double distanceToSqr(Vec3 v) { return position().distanceToSqr(v); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }

    /**
     * Only the water block at the feet counts; Minecraft checks fluid overlapping the box.
     */
    public boolean isInWater() { return level != null && level.getBlockState(blockPosition()).is(Blocks.WATER); }
    public boolean isUnderWater() { return level != null && level.getBlockState(BlockPos.containing(x, getEyeY(), z)).is(Blocks.WATER); }
    public boolean isInLava() { return level != null && level.getBlockState(blockPosition()).is(Blocks.LAVA); }
    public boolean isInWaterOrRain() { return isInWater(); }
    /** Nothing sets entities on fire here. */
    public boolean isOnFire() { return false; }

    /** Sneaking changes nothing here. */
    public void setShiftKeyDown(boolean down) {}
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public Entity getVehicle() { return vehicle; }
    public java.util.List<Entity> getPassengers() {
        java.util.List<Entity> out = new java.util.ArrayList<>();
        // Only entities within 2 blocks naming this as vehicle are found; Minecraft keeps a
        // passenger list.
        for (Entity e : level.getEntitiesOfClass(Entity.class, getBoundingBox().inflate(2.0))) if (e.vehicle == this) out.add(e);
        return out;
    }
    public boolean isPickable() { return !removed; }
    /**
     * Always succeeds and only sets the vehicle, with none of Minecraft's checks.
     */
    public boolean startRiding(Entity e, boolean force, boolean sendEvent) { vehicle = e; return true; }
    public void stopRiding() { vehicle = null; }

    public Component getName() { return Component.literal(type.toShortString()); }

    /** Damage from a source, handed to the server-side handler of the kind of entity. */
    public void hurt(DamageSource source, float amount) {
        if (level instanceof net.minecraft.server.level.ServerLevel sl) hurtServer(sl, source, amount);
    }

    /** Only living entities, boats, crystals and carts react to damage. */
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, DamageSource source, float amount) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) { return InteractionResult.PASS; }

    /** One server tick: motion with simple gravity, standing on solid blocks, stopping at walls. */
    public void tick() {
        // Minecraft's base Entity tick moves nothing; here an entity moves by its motion.
        if (level == null || vehicle != null) return;
        Vec3 m = deltaMovement;
        double nx = x + m.x, nz = z + m.z;
        horizontalCollision = blocked(nx, y, nz);
        // Both horizontal axes stop, where Minecraft slides along the wall on the free one.
        if (horizontalCollision) {
            nx = x;
            nz = z;
            m = new Vec3(0, m.y, 0);
        }
        double ny = y + m.y;
        if (m.y <= 0 && solid(nx, ny - 1e-3, nz)) {
            ny = Math.floor(ny - 1e-3) + 1;
            // A fall of more than a block a tick stops on top of the first solid block it meets.
            while (ny < y && solid(nx, ny + 1e-3, nz)) ny++;
            fallDistance = 0;
            onGround = true;
            m = new Vec3(m.x, 0, m.z);
        } else {
            if (m.y > 0 && solid(nx, ny + getBbHeight(), nz)) {
                ny = y;
                m = new Vec3(m.x, 0, m.z);
            }
            if (ny < y) fallDistance += y - ny;
            onGround = false;
            m = new Vec3(m.x, (m.y - 0.08) * 0.98, m.z);
        }
        setPos(nx, ny, nz);
        // Ground friction is fixed at 0.546, the default slipperiness 0.6 times 0.91; Minecraft
        // reads the block below.
        double friction = onGround ? 0.546 : 0.91;
        deltaMovement = new Vec3(m.x * friction, m.y, m.z * friction);
    }

    private boolean solid(double px, double py, double pz) {
        return level.getBlockState(BlockPos.containing(px, py, pz)).isSolid();
    }

    private boolean blocked(double px, double py, double pz) {
        return solid(px, py + 0.01, pz) || solid(px, py + 1.01, pz);
    }
}
