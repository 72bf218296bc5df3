// Stand-in for Minecraft: a level holding block states in a map over a flat world (solid below y = 64) and its entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** The top of the flat ground: blocks below this y are stone unless set. */
    private static final int GROUND_TOP = 64;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Always false here; Minecraft returns true for a client's copy of a level.
     */
    public boolean isClientSide() { return false; }
    public long getGameTime() { return gameTime; }
    public abstract MinecraftServer getServer();
    public RegistryAccess registryAccess() { return getServer().registryAccess(); }
    public DamageSources damageSources() { return new DamageSources(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        if (s != null) return s;
        return pos.getY() < GROUND_TOP ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Sets the block; a block with a block entity (chests) gets a fresh one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Ignores flags, sends no neighbour updates and always returns true; Minecraft returns
        // false when the block is unchanged.
        BlockPos key = pos.immutable();
        blocks.put(key, state);
        BlockEntity be = state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.newBlockEntity(key, state) : null;
        if (be == null) blockEntities.remove(key);
        else blockEntities.put(key, be);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /**
     * Breaks the block; a container's contents spill out as dropped items (a shulker box keeps
     * them). With {@code drop}, what the block drops by the breaker's held tool lands at its centre.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) {
            net.minecraft.world.item.ItemStack tool = breaker instanceof net.minecraft.world.entity.LivingEntity l
                    ? l.getMainHandItem() : net.minecraft.world.item.ItemStack.EMPTY;
            for (net.minecraft.world.item.ItemStack stack : state.getBlock().getDrops(state, getBlockEntity(pos), tool)) {
                addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack));
            }
        }
        if (!(state.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock)
                && getBlockEntity(pos) instanceof net.minecraft.world.Container c) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                if (c.getItem(i).isEmpty()) continue;
                addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(this,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, c.getItem(i).copy()));
            }
        }
        // Plays no break sound or particles, which Minecraft's destroyBlock does.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** The block entities in one 16x16 chunk column. */
    protected Map<BlockPos, BlockEntity> blockEntitiesInChunk(int cx, int cz) {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        blockEntities.forEach((p, be) -> {
            if (p.getX() >> 4 == cx && p.getZ() >> 4 == cz) out.put(p, be);
        });
        return out;
    }

    /**
     * Never refuses an entity; Minecraft's server level returns false for a duplicate UUID.
     */
    public boolean addFreshEntity(Entity e) {
        e.setLevel(this);
        entities.add(e);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public abstract List<? extends Player> players();

    public Player getNearestPlayer(double x, double y, double z, double range, Predicate<Entity> filter) {
        Player best = null;
        // A negative range acts like its absolute value here, while Minecraft treats it as no
        // limit.
        double bestD = range * range;
        for (Player p : players()) {
            double d = p.distanceToSqr(new Vec3(x, y, z));
            if (filter.test(p) && d <= bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** Walks the segment in small steps and reports the first solid block it enters. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double len = from.distanceTo(to);
        int steps = Math.max(1, (int) Math.ceil(len / 0.1));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            // Samples points 0.1 apart against whole solid blocks and gives no hit face, unlike
            // Minecraft's exact traversal of block shapes.
            if (getBlockState(pos).isSolid()) return new BlockHitResult(at, null, pos, false);
        }
        return BlockHitResult.miss(to, null, BlockPos.containing(to.x, to.y, to.z));
    }

    /**
     * Plays nothing; Minecraft sends the sound to nearby players.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /**
     * Does nothing; Minecraft passes game events to listeners such as sculk sensors.
     */
    public void gameEvent(Entity entity, GameEvent event, BlockPos pos) {}
}
