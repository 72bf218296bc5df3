package tellarix.bot.ai;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.compat.McCompat;
import tellarix.util.BotCommands;
import tellarix.util.EnchantmentUtils;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;

/**
 * Ender-chest regear, the SMP way ({@code enderchestregear}). Once the bot
 * has run out of totems or golden apples, carries an ender chest and a
 * pickaxe, and its ender chest holds a shulker box with some:
 *   1. ROOM          — pearl away from a close opponent, then wait on the
 *                      ground until it is at least {@link #ROOM_DIST} away;
 *   2. PLACE_CHEST   — put the ender chest down beside itself;
 *   3. PLACE_SHULKER — take the shulker out of the ender chest, put it down;
 *   4. LOOT          — take supplies and better armour out of it;
 *   5. MINE_SHULKER  — break the box and pick it up again;
 *   6. STORE         — put the box back into the ender chest;
 *   7. MINE_CHEST    — break the ender chest and pick up what it drops.
 * An opponent within {@link #BREAK_OFF_DIST} breaks the regear off (after a
 * short grace for the pearl to land). Every phase is capped at {@link #PHASE_MAX_TICKS};
 * a cooldown follows every run.
 */
public final class RestockController {

    /**
     * ROOM waits on the ground until the opponent is at least this far away.
     */
    private static final double ROOM_DIST = 16.0;
    /**
     * Smaller than ROOM_DIST: once there is room, an opponent may come back to 7 blocks before the
     * run breaks off.
     */
    private static final double BREAK_OFF_DIST = 7.0;
    private static final int PHASE_MAX_TICKS = 200;
    private static final int ROOM_GRACE_TICKS = 40;
    /**
     * Tries per placing phase; enter() resets the count.
     */
    private static final int PLACE_TRIES = 10;
    /**
     * LOOT moves one stack every second tick.
     */
    private static final int LOOT_INTERVAL = 2;
    /**
     * Radius of the drop search around the broken block's centre.
     */
    private static final double PICKUP_RADIUS = 4.0;
    /**
     * Applies after every run, finished or broken off.
     */
    private static final long COOLDOWN_TICKS = 600;
    /** Wait before trying again when the opening pearl could not be thrown. */
    private static final long RETRY_TICKS = 40;

    private enum Phase { IDLE, ROOM, PLACE_CHEST, PLACE_SHULKER, LOOT, MINE_SHULKER, STORE, MINE_CHEST }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private final EnderPearlController enderPearlController;

    private Phase phase = Phase.IDLE;
    private int phaseTicks = 0;
    private int tries = 0;
    private int prevSelected = -1;
    private long cooldownUntil = 0;
    /** Ender-chest slot the shulker came from and goes back to. */
    private int ecSlot = -1;
    private BlockPos chestPos = null;
    private BlockPos shulkerPos = null;
    private int shulkersHeld = 0;
    private int stacksTaken = 0;

    public RestockController(ServerPlayer bot, MinecraftServer server, EnderPearlController enderPearlController) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
        this.enderPearlController = enderPearlController;
    }

    public boolean isExecuting() { return phase != Phase.IDLE; }

    /**
     * Starts or continues a regear. The target may be null (idle pass).
     * @return true while the regear drives the bot this tick
     */
    public boolean tick(LivingEntity target) {
        long now = bot.level().getGameTime();
        // With no live target the distance reads as endless, so neither the break-off nor the ROOM
        // wait holds the bot.
        double dist = target != null && target.isAlive() ? bot.distanceTo(target) : Double.MAX_VALUE;
        if (phase == Phase.IDLE) return tryStart(target, dist, now);

        // Counted before any phase runs, so every phase, LOOT included, gets at most 200 ticks.
        if (++phaseTicks > PHASE_MAX_TICKS) { stop("a step timed out"); return false; }
        // The pearl gets ROOM_GRACE_TICKS to carry the bot away before a close opponent counts.
        boolean grace = phase == Phase.ROOM && phaseTicks <= ROOM_GRACE_TICKS;
        if (!grace && dist < BREAK_OFF_DIST) { stop("the opponent closed in"); return false; }
        // Movement is cleared every tick first; walkToDrop sets it again in the same tick when a
        // drop has to be chased.
        BotCommands.stopMoving(server, botName);

        switch (phase) {
            case ROOM -> {
                // Also waits for a pending pearl, which would carry the bot off the chosen cells.
                if (dist < ROOM_DIST || !bot.onGround() || enderPearlController.isThrowPending()) return true;
                chestPos = findSpot(null);
                // The shulker's cell must differ from the chest's; both sit beside the bot's feet.
                shulkerPos = chestPos == null ? null : findSpot(chestPos);
                if (shulkerPos == null) { stop("no room to put the chest down"); return false; }
                enter(Phase.PLACE_CHEST);
            }
            case PLACE_CHEST -> {
                int slot = MaceController.find(bot, s -> s.is(Items.ENDER_CHEST));
                // retryPlace returns true to stay in this phase for another try.
                if (slot < 0 || !place(chestPos, slot)) return retryPlace();
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' put its ender chest down at {}", botName, chestPos);
                enter(Phase.PLACE_SHULKER);
            }
            case PLACE_SHULKER -> {
                // The box leaves the ender chest on the first try only; later tries find it in the
                // inventory.
                int slot = takeShulkerOut();
                if (slot < 0 || !place(shulkerPos, slot)) return retryPlace();
                // place() only checks that the cell is no longer air; this makes sure it holds the
                // box.
                if (!(bot.level().getBlockEntity(shulkerPos) instanceof ShulkerBoxBlockEntity)) return retryPlace();
                VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' took a shulker out and put it down at {}", botName, shulkerPos);
                stacksTaken = 0;
                enter(Phase.LOOT);
            }
            case LOOT -> {
                // phaseTicks is 1 on the first LOOT tick, so the first stack moves on tick 2.
                if (phaseTicks % LOOT_INTERVAL != 0) return true;
                if (lootOneStack()) { stacksTaken++; return true; }
                VexLog.brief(TellaRix.LOGGER, "[TellaRix] '{}' restocked {} stacks from its ender-chest shulker",
                        botName, stacksTaken);
                // Counted after looting, so STORE spots the mined box by the count rising above
                // this.
                shulkersHeld = countShulkers();
                enter(Phase.MINE_SHULKER);
            }
            case MINE_SHULKER -> {
                if (mine(shulkerPos)) enter(Phase.STORE);
            }
            case STORE -> {
                // More boxes than before means the mined box has been picked up.
                if (countShulkers() > shulkersHeld) {
                    storeShulker();
                    enter(Phase.MINE_CHEST);
                } else if (!walkToDrop(shulkerPos)) {
                    stop("the shulker drop was lost");
                    return false;
                }
            }
            case MINE_CHEST -> {
                // Done only once the chest is gone and no drop of any kind is left near it; while
                // drops remain, the bot walks to them.
                if (mine(chestPos) && !walkToDrop(chestPos)) {
                    VexLog.brief(TellaRix.LOGGER, "[TellaRix] '{}' finished its ender-chest regear", botName);
                    finish();
                    return false;
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /** Releases a running regear without logging; placed blocks stay where they are. */
    public void reset() {
        if (phase != Phase.IDLE) finish();
    }

    // ── Start ────────────────────────────────────────────────────────────

    private boolean tryStart(LivingEntity target, double dist, long now) {
        if (now < cooldownUntil) return false;
        if (!EffectiveSettings.of(botName).enderChestRegear()) return false;
        // A run starts when either totems or golden apples are all gone.
        boolean noTotems = count(Items.TOTEM_OF_UNDYING) == 0;
        boolean noGapples = count(Items.GOLDEN_APPLE) + count(Items.ENCHANTED_GOLDEN_APPLE) == 0;
        if (!noTotems && !noGapples) return false;
        // A free slot is needed for the shulker taken out of the ender chest.
        if (MaceController.find(bot, s -> s.is(Items.ENDER_CHEST)) < 0 || bot.getInventory().getFreeSlot() < 0) return false;
        // Without a pickaxe the chest could not be taken back up.
        if (MaceController.find(bot, s -> s.is(ItemTags.PICKAXES)) < 0) return false;
        // Only a box holding what ran out counts; with both gone, either kind will do.
        ecSlot = findUsefulShulker(noTotems, noGapples);
        if (ecSlot < 0) return false;
        if (dist < ROOM_DIST) {
            // A failed pearl only holds the regear off for RETRY_TICKS, not the full cooldown.
            if (!enderPearlController.tryThrow(target)) {
                cooldownUntil = now + RETRY_TICKS;
                return false;
            }
            VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' pearls away to regear", botName);
        }
        // Saved after the pearl throw, so finish() restores the slot held before the run.
        prevSelected = bot.getInventory().selected;
        enter(Phase.ROOM);
        return true;
    }

    /** Ender-chest slot of a shulker box holding what the bot ran out of, or -1. */
    private int findUsefulShulker(boolean totems, boolean gapples) {
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        for (int i = 0; i < ec.getContainerSize(); i++) {
            ItemStack box = ec.getItem(i);
            if (!isShulkerBox(box)) continue;
            ItemContainerContents contents = box.get(DataComponents.CONTAINER);
            // A box with no contents component is skipped.
            if (contents == null) continue;
            for (ItemStack in : McCompat.nonEmptyItems(contents)) {
                if (totems && in.is(Items.TOTEM_OF_UNDYING)) return i;
                if (gapples && (in.is(Items.GOLDEN_APPLE) || in.is(Items.ENCHANTED_GOLDEN_APPLE))) return i;
            }
        }
        return -1;
    }

    // ── Steps ────────────────────────────────────────────────────────────

    /** A free cell beside the bot's feet with solid ground under it, other than {@code not}. */
    private BlockPos findSpot(BlockPos not) {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos p = feet.relative(dir);
            // Only empty cells count, and never the cell already taken by the chest.
            if (p.equals(not) || !level.getBlockState(p).isAir()) continue;
            // The cell below needs a collision shape to place against.
            if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) continue;
            return p;
        }
        return null;
    }

    /** Uses the item in {@code slot} on the top face of the block under {@code pos}. */
    private boolean place(BlockPos pos, int slot) {
        // Using the item on the block under pos puts the new block into pos.
        CrystalPvpController.useOn(bot, InventoryUtils.moveToHotbarSafe(bot.getInventory(), slot), pos.below());
        // Judged by the block state, not by the call's result.
        return !bot.level().getBlockState(pos).isAir();
    }

    private boolean retryPlace() {
        // 10 tries per placing phase.
        if (++tries < PLACE_TRIES) return true;
        stop("could not put a block down");
        return false;
    }

    /** Moves the shulker from the ender chest into a free slot (once); returns its slot or -1. */
    private int takeShulkerOut() {
        Inventory inv = bot.getInventory();
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        ItemStack box = ec.getItem(ecSlot);
        if (isShulkerBox(box)) {
            int free = inv.getFreeSlot();
            if (free < 0) return -1;
            // The copy goes in before the source slot is cleared, so the box is never held in both
            // at once.
            inv.setItem(free, box.copy());
            ec.setItem(ecSlot, ItemStack.EMPTY);
            return free;
        }
        // Already taken on an earlier try.
        return MaceController.find(bot, RestockController::isShulkerBox);
    }

    /**
     * Moves one wanted stack from the placed box into the inventory; false when
     * done. One slot is kept free for picking the box up again.
     */
    private boolean lootOneStack() {
        BlockEntity be = bot.level().getBlockEntity(shulkerPos);
        if (!(be instanceof Container c)) return false;
        Inventory inv = bot.getInventory();
        int free = 0;
        for (int i = 0; i < 36; i++) if (inv.getItem(i).isEmpty()) free++;
        // One slot stays free for the mined box; with one or none free, looting ends.
        if (free <= 1) return false;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty() || !wanted(st)) continue;
            ItemStack moving = st.copy();
            inv.add(moving);
            // Nothing fitted: the inventory is full.
            if (moving.getCount() == st.getCount()) return false;
            // What did not fit stays in the box; a stack that moved whole empties the slot.
            c.setItem(i, moving.isEmpty() ? ItemStack.EMPTY : moving);
            c.setChanged();
            bot.swing(InteractionHand.MAIN_HAND);
            return true;
        }
        return false;
    }

    /** Supplies, and armour that beats the piece worn in its slot. */
    private boolean wanted(ItemStack s) {
        if (s.is(Items.TOTEM_OF_UNDYING) || s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE)
                || s.is(Items.ENDER_PEARL) || s.is(Items.EXPERIENCE_BOTTLE)) return true;
        EquipmentSlot slot = ArmorEvaluator.getSlot(s);
        // Each piece is compared with the one worn, not with pieces already taken, so two better
        // helmets are both taken.
        return slot != null && ArmorEvaluator.score(s) > ArmorEvaluator.score(bot.getItemBySlot(slot));
    }

    /** Puts a carried shulker box back into its ender-chest slot (or the first free one). */
    private void storeShulker() {
        Inventory inv = bot.getInventory();
        PlayerEnderChestContainer ec = bot.getEnderChestInventory();
        // The box's old slot first, if still empty, else the first empty slot.
        int dest = ec.getItem(ecSlot).isEmpty() ? ecSlot : -1;
        for (int i = 0; dest < 0 && i < ec.getContainerSize(); i++) {
            if (ec.getItem(i).isEmpty()) dest = i;
        }
        if (dest < 0) return; // ender chest full: the box stays in the bag
        int slot = MaceController.find(bot, RestockController::isShulkerBox);
        if (slot < 0) return;
        ec.setItem(dest, inv.getItem(slot).copy());
        inv.setItem(slot, ItemStack.EMPTY);
        VexLog.detail(TellaRix.LOGGER, "[TellaRix] '{}' put the shulker back into its ender chest", botName);
    }

    /**
     * Holds mining on the block with the best tool (a silk-touch one first, so the
     * ender chest drops itself); the action pack breaks it once the tool's progress
     * is full. True once it is gone, when mining is let go.
     */
    private boolean mine(BlockPos pos) {
        BlockState state = bot.level().getBlockState(pos);
        // Mining is released as soon as the cell is air.
        if (state.isAir()) { BotCommands.stopMining(server, botName); return true; }
        Inventory inv = bot.getInventory();
        int tool = bestToolSlot(state);
        // With no tool faster than the bare hand, the held slot stays as it is.
        if (tool >= 0) inv.selected = InventoryUtils.moveToHotbarSafe(inv, tool);
        CrystalPvpController.lookAt(bot, Vec3.atCenterOf(pos));
        // Re-sent every tick until the block is gone.
        BotCommands.mineContinuous(server, botName);
        return false;
    }

    /** Walks onto the nearest drop around {@code pos}; false when none is left. */
    private boolean walkToDrop(BlockPos pos) {
        ItemEntity best = nearestDrop(bot, pos, PICKUP_RADIUS, it -> true);
        if (best == null) return false;
        Vec3 d = best.position();
        // The item is collected on overlap; until then walk at it.
        if (bot.position().distanceTo(d) > 1.1) {
            CrystalPvpController.lookAt(bot, d);
            // Pitch 20 looks slightly down.
            bot.setXRot(20f);
            BotCommands.setMovement(server, botName, 1f, 0f);
        }
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** The live dropped item within {@code radius} of {@code pos}'s centre nearest the bot that {@code want} accepts, or null. */
    static ItemEntity nearestDrop(ServerPlayer bot, BlockPos pos, double radius, Predicate<ItemEntity> want) {
        Vec3 c = Vec3.atCenterOf(pos);
        List<ItemEntity> items = bot.level().getEntitiesOfClass(ItemEntity.class,
                new AABB(c.subtract(radius, radius, radius), c.add(radius, radius, radius)),
                it -> it.isAlive() && want.test(it));
        ItemEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (ItemEntity it : items) {
            // Squared distances are enough for finding the nearest.
            double d = bot.distanceToSqr(it);
            if (d < bestD) { bestD = d; best = it; }
        }
        return best;
    }

    private void enter(Phase p) {
        phase = p;
        phaseTicks = 0;
        tries = 0;
    }

    private void stop(String why) {
        VexLog.brief(TellaRix.LOGGER, "[TellaRix] '{}' broke off its ender-chest regear: {}", botName, why);
        finish();
    }

    private void finish() {
        // Only the mining phases hold the mine action.
        if (phase == Phase.MINE_SHULKER || phase == Phase.MINE_CHEST) BotCommands.stopMining(server, botName);
        BotCommands.stopMoving(server, botName);
        if (prevSelected >= 0 && prevSelected < 9) bot.getInventory().selected = prevSelected;
        prevSelected = -1;
        enter(Phase.IDLE);
        chestPos = null;
        shulkerPos = null;
        ecSlot = -1;
        // Every finish starts the cooldown, a reset included.
        cooldownUntil = bot.level().getGameTime() + COOLDOWN_TICKS;
    }

    static boolean isShulkerBox(ItemStack s) {
        if (s.is(McCompat.shulkerBox(null))) return true;
        for (DyeColor colour : DyeColor.values()) {
            if (s.is(McCompat.shulkerBox(colour))) return true;
        }
        return false;
    }

    private int countShulkers() {
        Inventory inv = bot.getInventory();
        int n = 0;
        for (int i = 0; i < 36; i++) if (isShulkerBox(inv.getItem(i))) n++;
        return n;
    }

    /** Count in slots 0-40 (hotbar, main inventory, armour and offhand). */
    private int count(Item item) {
        Inventory inv = bot.getInventory();
        int n = 0;
        // Slots up to 40 cover armour and the offhand, so a totem held in the offhand counts.
        for (int i = 0; i <= 40; i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Fastest item in slots 0-35 on this block, silk-touch items before all
     * others, or -1 when none beats the bare hand.
     */
    private int bestToolSlot(BlockState state) {
        Inventory inv = bot.getInventory();
        int best = -1;
        // Starting at the bare hand's speed of 1.0 means only a real tool can be picked.
        float bestSpeed = 1.0f;
        boolean bestSilk = false;
        for (int i = 0; i < 36; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            float sp = st.getDestroySpeed(state);
            if (sp <= 1.0f) continue;
            boolean silk = EnchantmentUtils.hasEnchantAtLeast(st, "silk_touch", 1);
            // A silk-touch tool beats any plain one whatever its speed, e.g. silk speed 6 over
            // plain speed 9; between two tools of the same kind the faster wins.
            if ((silk && !bestSilk) || (silk == bestSilk && sp > bestSpeed)) {
                bestSpeed = sp; best = i; bestSilk = silk;
            }
        }
        return best;
    }
}
