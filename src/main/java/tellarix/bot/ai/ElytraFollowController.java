package tellarix.bot.ai;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import tellarix.util.BotCommands;
import tellarix.util.ElytraFlight;
import tellarix.util.InventoryUtils;

/**
 * Sledzi gracza latajac na elytrze: bot zaklada elytre i leci ALTITUDE metrow
 * nad leaderem, dopalajac sie fajerwerkami gdy zostaje w tyle albo jest za
 * nisko. Przy ladowaniu oddaje z powrotem wczesniej noszony napiersnik.
 */
public final class ElytraFollowController {
    /**
     * Target flight height above the leader's Y, not above the ground; the goal point is leaderY +
     * 8.
     */
    private static final double ALTITUDE = 8.0; // tyle metrow NAD leaderem
    private static final double FOLLOW_CATCHUP_DIST = 9.0; // daleko za graczem -> rakieta
    /**
     * Must stay below FOLLOW_CATCHUP_DIST; between 4.5 and 9 blocks a rocket fires only when the
     * bot is too low.
     */
    private static final double FOLLOW_HOLD_DIST = 4.5;    // blisko/przed -> nie ma rakiet
    private static final double ALT_TOLERANCE = 3.0;
    /**
     * Ticks between rockets; at 20 ticks per second that is at most one rocket every 2 seconds.
     */
    private static final int ROCKET_INTERVAL = 40;
    private final ServerPlayer bot;
    private final MinecraftServer server;
    private boolean flying = false;
    /**
     * -1 means nothing to give back; otherwise the inventory slot where the chestplate now sits in
     * place of the elytra.
     */
    private int chestSaveSlot = -1; // gdzie lezal napiersnik, do oddania przy ladowaniu
    private int rocketCd = 0;

    public ElytraFollowController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Jeden tick trybu elytry follow: lot za leaderem. Zwraca false gdy bot
     * nie moze leciec (brak elytry).
     */
    public boolean tickFly(Vec3 slotXZ, double leaderY) {
        // Calling land() here also gives the chestplate back if the elytra went missing
        // mid-flight.
        if (!ensureElytra()) {
            land(); // jesli wczesniej latal a zgubil elytre
            return false;
        }
        this.flying = true;

        String name = bot.getName().getString();
        if (rocketCd > 0) {
            rocketCd--;
        }

        // na ziemi -> najpierw skok, szybowanie zacznie sie w kolejnych tickach
        if (bot.onGround()) {
            BotCommands.jumpOnce(server, name);
            return true;
        }

        // cel: tam gdzie ma byc slot + ALTITUDE wyzej NAD leaderem
        Vec3 goal = new Vec3(slotXZ.x, leaderY + ALTITUDE, slotXZ.z);
        Vec3 to = goal.subtract(bot.position());
        double horiz = Math.sqrt(to.x * to.x + to.z * to.z);

        // kierunek glowy = kierunek lotu (konwencja minecrafta), pitch w strone celu
        float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        // Horizontal distance is floored at 0.5 so the pitch stays defined when the bot is right
        // above or below the goal; a negative pitch means looking up.
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.max(0.5, horiz)));
        // Clamped to +/-45 degrees so the bot never dives or climbs steeply.
        if (pitch < -45f) {
            pitch = -45f;
        }
        if (pitch > 45f) {
            pitch = 45f;
        }
        bot.setYRot(yaw);
        bot.yHeadRot = yaw;
        bot.setXRot(pitch);

        if (!bot.isFallFlying()) {
            // spada, ale jeszcze nie szybuje - startuje szybowanie
            ElytraFlight.beginGlide(bot);
            // i od razu dodaje predkosci fajerwerkiem
            if (rocketCd <= 0 && hasRocket()) {
                fireRocket();
                rocketCd = ROCKET_INTERVAL;
            }
            return true;
        }

        // w locie: rakieta gdy za daleko albo za nisko, ale nie gdy jest blisko celu
        boolean behind = horiz > FOLLOW_CATCHUP_DIST;
        boolean tooLow = bot.getY() < goal.y - ALT_TOLERANCE;
        boolean closeOrAhead = horiz < FOLLOW_HOLD_DIST;
        // closeOrAhead wins over tooLow: near the goal, no rocket fires even when the bot is below
        // it.
        if (rocketCd <= 0 && !closeOrAhead && (behind || tooLow) && hasRocket()) {
            fireRocket();
            rocketCd = ROCKET_INTERVAL;
        }
        return true;
    }

    private boolean hasRocket() {
        Inventory inv = bot.getInventory();
        // Slots 0-35 are the hotbar (0-8) plus the main inventory; armour and offhand are not
        // searched.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) {
                return true;
            }
        }
        return false;
    }

    private void fireRocket() {
        Inventory inv = bot.getInventory();
        int slot = -1;
        // The hotbar is searched first, so a rocket found there needs no moving.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            for (int i = 9; i < 36; i++) {
                if (inv.getItem(i).is(Items.FIREWORK_ROCKET)) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                return;
            }
            slot = InventoryUtils.moveToHotbarSafe(inv, slot);
        }
        int prev = inv.selected;
        // Temporarily selects the rocket slot so main-hand use fires it; the player's selection is
        // restored right after.
        inv.selected = slot;
        bot.gameMode.useItem(bot, bot.level(), inv.getItem(slot), InteractionHand.MAIN_HAND);
        inv.selected = prev;
    }

    /** Laduje: zdejmuje elytre i zaklada z powrotem wczesniej noszony napiersnik */
    public void land() {
        // Does nothing unless tickFly set flying, so calling it repeatedly is harmless.
        if (!this.flying) {
            return;
        }
        this.flying = false;
        this.rocketCd = 0;
        if (this.chestSaveSlot >= 0) {
            ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
            ItemStack saved = bot.getInventory().getItem(this.chestSaveSlot).copy();
            // The swap happens only if that slot still holds an item; the slot is forgotten either
            // way.
            if (!saved.isEmpty()) {
                // The worn item, usually the elytra, goes back to the slot the chestplate came
                // from.
                bot.getInventory().setItem(this.chestSaveSlot, chest.copy());
                bot.setItemSlot(EquipmentSlot.CHEST, saved);
            }
            this.chestSaveSlot = -1;
        }
        if (bot.isFallFlying()) {
            bot.stopFallFlying();
        }
    }

    public void reset() {
        land();
    }

    /** Zaklada elytre zamiast napiersnika, zapamietuje gdzie go odlozyl do ladowania */
    private boolean ensureElytra() {
        ItemStack chest = bot.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.is(Items.ELYTRA)) {
            return true;
        }
        int slot = findElytra();
        if (slot < 0) {
            return false;
        }
        ItemStack elytra = bot.getInventory().getItem(slot).copy();
        bot.getInventory().setItem(slot, ItemStack.EMPTY);
        bot.setItemSlot(EquipmentSlot.CHEST, elytra);
        // The chestplate takes the slot the elytra was taken from, so no free slot is needed.
        if (!chest.isEmpty()) {
            bot.getInventory().setItem(slot, chest.copy());
            this.chestSaveSlot = slot;
        } else {
            this.chestSaveSlot = -1;
        }
        return true;
    }

    private int findElytra() {
        for (int i = 0; i < 36; i++) {
            if (bot.getInventory().getItem(i).is(Items.ELYTRA)) {
                return i;
            }
        }
        return -1;
    }
}
