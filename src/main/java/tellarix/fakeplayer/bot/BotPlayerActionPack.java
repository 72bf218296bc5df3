package tellarix.fakeplayer.bot;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A bot's controls, worked like a player's keys: movement inputs stay held until changed, and the
 * attack, use and jump actions are done once or held.
 *
 * <p>A {@link Action#once()} action acts at once, inside {@link #start}, so it lands on the tick
 * that asked for it with the rotation just set. Held inputs and {@link Action#continuous()}
 * actions are applied by {@link #onUpdate}, which {@link BotPlayer} runs at the start of each of
 * its ticks, before it moves.
 */
public class BotPlayerActionPack
{
    /** Survival block reach, in blocks. */
    private static final double BLOCK_REACH = 4.5;
    /** Ticks between two uses while use is held, as a held right click repeats. */
    private static final int USE_REPEAT_TICKS = 4;

    public enum ActionType
    {
        USE,
        ATTACK,
        JUMP
    }

    /** How an action runs: once, now, or every tick until it is stopped. */
    public static final class Action
    {
        /**
         * An Action holds only its flag, so these two shared instances are all that is ever
         * needed.
         */
        private static final Action ONCE = new Action(false);
        private static final Action CONTINUOUS = new Action(true);

        private final boolean continuous;

        private Action(boolean continuous)
        {
            this.continuous = continuous;
        }

        public static Action once()
        {
            return ONCE;
        }

        public static Action continuous()
        {
            return CONTINUOUS;
        }
    }

    private final ServerPlayer player;
    /**
     * Adding a held action twice changes nothing, which is why starting it again keeps its
     * progress.
     */
    private final Set<ActionType> held = EnumSet.noneOf(ActionType.class);

    private float forward;
    private float strafing;
    /** Ticks until a one-off jump asked for in the air lets go of the jump key. */
    private int jumpRelease;
    /**
     * Null while nothing is being mined. Progress is in destroy-progress units, where 1 breaks the
     * block.
     */
    private BlockPos miningPos;
    private float miningProgress;
    /**
     * Ticks left before a held use may fire again. It counts down in onUpdate even while use is
     * not held.
     */
    private int useCooldown;

    public BotPlayerActionPack(ServerPlayer player)
    {
        this.player = player;
    }

    /** Forward input, held until changed: 1 walks forward, -1 backward. Not clamped. */
    public void setForward(float value)
    {
        forward = value;
    }

    /** Sideways input, held until changed: positive is leftward. Not clamped. */
    public void setStrafing(float value)
    {
        strafing = value;
    }

    /** Lets go of both movement inputs at once. Jumping, sprinting and actions are left alone. */
    public void stopMovement()
    {
        forward = 0f;
        strafing = 0f;
        // The player's inputs are cleared now as well, because onUpdate skips a dead bot and would
        // leave them set.
        player.zza = 0f;
        player.xxa = 0f;
    }

    /**
     * Snaps head and body to the current look yaw, so the bot faces exactly where it looks now
     * instead of turning its body over the next ticks.
     */
    public void stopInterpolation()
    {
        player.setYHeadRot(player.getYRot());
        player.setYBodyRot(player.getYRot());
    }

    /** Applied to the player at once; nothing here turns it back on or off later. */
    public void setSprinting(boolean sprinting)
    {
        player.setSprinting(sprinting);
    }

    /**
     * Once: ATTACK hits the entity under the crosshair (a swing at nothing when there is none),
     * USE uses the held item, JUMP jumps if on the ground and otherwise holds the jump key for the
     * next movement tick. Continuous: the action is held and repeated by {@link #onUpdate} until
     * {@link #stop}; a held ATTACK mines the looked-at block, following the aim from block to
     * block. Starting a held action again keeps its progress.
     */
    public void start(ActionType type, Action action)
    {
        if (action.continuous)
        {
            // Nothing happens here; the first run is in the next onUpdate.
            held.add(type);
            return;
        }
        switch (type)
        {
            case ATTACK -> attack();
            case USE -> use();
            case JUMP -> jump();
        }
    }

    /** Lets go of a held action: mining progress is dropped and a used item is released. */
    public void stop(ActionType type)
    {
        held.remove(type);
        switch (type)
        {
            case ATTACK -> resetMining();
            case USE ->
            {
                if (player.isUsingItem())
                {
                    player.releaseUsingItem();
                }
            }
            case JUMP -> player.setJumping(false);
        }
    }

    /** Applies the held inputs and actions for this tick; run by the bot before it moves. */
    void onUpdate()
    {
        // While the bot is dead, no input is applied and neither the jump release nor the use
        // cooldown counts down.
        if (!player.isAlive())
        {
            return;
        }
        player.zza = forward;
        player.xxa = strafing;
        // A held jump wins over a pending release. The short-circuit keeps jumpRelease from going
        // below 0: 2 becomes 1 (jump still held), then 0 (released).
        if (held.contains(ActionType.JUMP))
        {
            player.setJumping(true);
        }
        else if (jumpRelease > 0 && --jumpRelease == 0)
        {
            player.setJumping(false);
        }
        if (held.contains(ActionType.ATTACK))
        {
            mine();
        }
        // The cooldown counts down before the check. After a use sets it to 4, it reads 3, 2, 1,
        // then 0 on the fourth update, when the next use fires.
        if (useCooldown > 0)
        {
            useCooldown--;
        }
        // A held use starts again once the last use has ended (food eaten, shield lowered).
        if (held.contains(ActionType.USE) && !player.isUsingItem() && useCooldown == 0)
        {
            use();
            useCooldown = USE_REPEAT_TICKS;
        }
    }

    private void attack()
    {
        Entity target = entityUnderCrosshair();
        if (target != null)
        {
            player.attack(target);
        }
        else
        {
            // A swing at nothing still spends the attack charge, as it does for a player.
            player.resetAttackStrengthTicker();
        }
        // The swing happens whether or not an entity was hit.
        player.swing(InteractionHand.MAIN_HAND);
    }

    private void jump()
    {
        // On the ground the jump is immediate, so no release is scheduled.
        if (player.onGround())
        {
            player.jumpFromGround();
            return;
        }
        // Held through the next movement tick (1), let go on the one after (2): lets a bot swim up
        // or jump on landing.
        player.setJumping(true);
        jumpRelease = 2;
    }

    /** Uses the main-hand item, then the off-hand one, on the looked-at block first if any. */
    private void use()
    {
        Level level = player.level();
        // One block ray serves both hands.
        BlockHitResult block = clip(BLOCK_REACH, ClipContext.Block.OUTLINE);
        // The main hand is tried first. For each hand the block comes before the item, and the
        // first action that consumes ends the call, so at most one thing is done.
        for (InteractionHand hand : InteractionHand.values())
        {
            ItemStack stack = player.getItemInHand(hand);
            if (block.getType() != HitResult.Type.MISS
                    && player.gameMode.useItemOn(player, level, stack, hand, block).consumesAction())
            {
                return;
            }
            if (player.gameMode.useItem(player, level, stack, hand).consumesAction())
            {
                return;
            }
        }
    }

    /**
     * One tick of mining: progress builds on the looked-at block and restarts when the aim moves
     * to another block; at full progress the block is broken.
     */
    private void mine()
    {
        // The outline shape is used so blocks without collision, such as cobwebs, can be aimed at.
        BlockHitResult hit = clip(BLOCK_REACH, ClipContext.Block.OUTLINE);
        // Looking at nothing drops progress, so glancing away restarts the block.
        if (hit.getType() == HitResult.Type.MISS)
        {
            resetMining();
            return;
        }
        BlockPos pos = hit.getBlockPos();
        // This is also true on the first tick, when miningPos is null.
        if (!pos.equals(miningPos))
        {
            miningPos = pos;
            miningProgress = 0f;
        }
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        // Creative adds 1 and breaks the block on the first tick. At 0.05 per tick, a block takes
        // 20 ticks. A block that gives 0 progress is never broken.
        miningProgress += player.isCreative() ? 1f : state.getDestroyProgress(player, level, pos);
        player.swing(InteractionHand.MAIN_HAND);
        // Progress beyond 1 is discarded by the reset.
        if (miningProgress >= 1f)
        {
            player.gameMode.destroyBlock(pos);
            resetMining();
        }
    }

    private void resetMining()
    {
        miningPos = null;
        miningProgress = 0f;
    }

    /**
     * The nearest pickable entity the look ray meets within the entity reach attribute, or null.
     * A solid block in front of it stops the ray.
     */
    private Entity entityUnderCrosshair()
    {
        double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        // The collider shape is used here, so blocks without collision do not stop an attack as
        // they do for mining.
        BlockHitResult wall = clip(reach, ClipContext.Block.COLLIDER);
        double limit = wall.getType() == HitResult.Type.MISS ? reach : eye.distanceTo(wall.getLocation());
        Entity best = null;
        for (Entity e : player.level().getEntitiesOfClass(Entity.class,
                player.getBoundingBox().inflate(reach + 1.0), Entity::isPickable))
        {
            // The player's own box holds the eye and would always hit at distance 0.
            if (e == player || e.isSpectator())
            {
                continue;
            }
            double d = rayDistance(eye, look, e);
            // The limit shrinks to each hit, so the nearest one wins; at equal distance, the one
            // found later is kept.
            if (d >= 0.0 && d <= limit)
            {
                best = e;
                limit = d;
            }
        }
        return best;
    }

    private BlockHitResult clip(double reach, ClipContext.Block shape)
    {
        Vec3 eye = player.getEyePosition();
        // The view vector has length 1, so reach is in blocks.
        Vec3 end = eye.add(player.getViewVector(1f).scale(reach));
        return player.level().clip(new ClipContext(eye, end, shape, ClipContext.Fluid.NONE, player));
    }

    /**
     * Distance along the unit ray from {@code origin} to where it enters the entity's box, or -1
     * if it misses. The box is the entity's width and height around its feet position.
     */
    private static double rayDistance(Vec3 origin, Vec3 dir, Entity e)
    {
        double half = e.getBbWidth() / 2.0;
        double[] min = {e.getX() - half, e.getY(), e.getZ() - half};
        double[] max = {e.getX() + half, e.getY() + e.getBbHeight(), e.getZ() + half};
        double[] o = {origin.x, origin.y, origin.z};
        double[] d = {dir.x, dir.y, dir.z};
        // Starting at 0 gives distance 0 when the eye is inside the box. A box wholly behind the
        // eye ends with far below near and misses.
        double near = 0.0;
        double far = Double.MAX_VALUE;
        for (int i = 0; i < 3; i++)
        {
            // Skips a division by a component that is at or near zero.
            if (Math.abs(d[i]) < 1.0e-9)
            {
                // Parallel to this pair of faces: a hit only if the ray already runs between them.
                if (o[i] < min[i] || o[i] > max[i])
                {
                    return -1.0;
                }
                continue;
            }
            // Entry and exit along this axis. With origin x 0, direction x 1 and box x 2 to 3, t1
            // is 2 and t2 is 3.
            double t1 = (min[i] - o[i]) / d[i];
            double t2 = (max[i] - o[i]) / d[i];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far)
            {
                return -1.0;
            }
        }
        return near;
    }
}
