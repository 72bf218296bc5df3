/*
 * Casts fishing rods whose custom data marks them as orbital strikes, one step per call, with the
 * caller passing the current target and its distance each tick. A rod with an "aim" key is cast at
 * a visible target up to 40 blocks away and finishes in that same call. Any other tagged rod is
 * cast only when the target is within 10 blocks, after which the bot holds still for 60 ticks,
 * raising a shield if it carries one. A 200-tick cooldown blocks recasting, and reset ends any
 * hold early.
 */
package tellarix.bot.ai;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

public final class OrbitalStrikeController {

    private static final double AIM_RANGE = 40.0;

    private static final double SELFDROP_RANGE = 10.0;

    private static final int SURVIVE_TICKS = 60;

    private static final int COOLDOWN = 200;

    private enum Phase {
        IDLE,
        CASTING,
        SURVIVE
    }

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;
    private Phase phase = Phase.IDLE;
    private int phaseTick = 0;
    /**
     * Counts down once per tick call, including calls that return false, so the next cast can come
     * 200 calls after the last one.
     */
    private int cooldown = 0;

    public OrbitalStrikeController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public boolean isActive() {
        return phase != Phase.IDLE;
    }

    public void reset() {
        if (phase == Phase.SURVIVE && bot.isUsingItem())
            bot.stopUsingItem();
        phase = Phase.IDLE;
        phaseTick = 0;
    }

    /**
     * Returns true when this call cast a rod or is still holding after a self-drop, so the caller
     * should skip its own actions for this tick.
     */
    public boolean tick(LivingEntity target, double dist) {
        if (cooldown > 0)
            cooldown--;

        // The hold runs even if the target is null or dead, so losing the target mid-strike does
        // not cut it short.
        if (phase == Phase.SURVIVE)
            return tickSurvive();

        if (target == null || !target.isAlive())
            return false;
        if (cooldown > 0)
            return false;

        int slot = findOrbitalRodSlot();
        if (slot < 0)
            return false;

        // Aimed rods strike at the target; others drop the strike on the bot itself.
        boolean aim = isAimRod(bot.getInventory().getItem(slot));
        if (aim) {
            if (dist > AIM_RANGE || !bot.hasLineOfSight(target))
                return false;
        } else if (dist > SELFDROP_RANGE) {
            return false;
        }

        Inventory inv = bot.getInventory();
        // The returned hotbar index becomes the selected slot, so the main-hand read below sees
        // the moved item.
        inv.selected = InventoryUtils.moveToHotbarSafe(inv, slot);
        BotCommands.stopMoving(server, botName);
        if (aim)
            faceEntity(target);
        else
            faceCastForward();

        ItemStack rod = bot.getMainHandItem();
        if (rod.is(Items.FISHING_ROD)) {
            bot.swing(InteractionHand.MAIN_HAND);
            bot.gameMode.useItem(bot, bot.level(), rod, InteractionHand.MAIN_HAND);
        }
        // The cooldown starts whether or not the use call above ran.
        cooldown = COOLDOWN;
        if (aim)
            return true;

        phase = Phase.SURVIVE;
        phaseTick = 0;
        return true;
    }

    private boolean tickSurvive() {
        phaseTick++;
        BotCommands.stopMoving(server, botName);
        bot.setSprinting(false);

        int shieldSlot = findShieldSlot();
        if (shieldSlot >= 0) {
            Inventory inv = bot.getInventory();
            inv.selected = InventoryUtils.moveToHotbarSafe(inv, shieldSlot);

            // Look straight down and raise the shield while the strike lands.
            bot.setXRot(90.0F);
            bot.yHeadRot = bot.getYRot();
            if (!bot.isUsingItem())
                bot.startUsingItem(InteractionHand.MAIN_HAND);
        }
        // Example: the 60th hold call raises phaseTick to 60, lowers the shield, returns to IDLE
        // and returns false.
        if (phaseTick >= SURVIVE_TICKS) {
            if (bot.isUsingItem())
                bot.stopUsingItem();
            phase = Phase.IDLE;
            phaseTick = 0;
            return false;
        }
        return true;
    }

    private int findOrbitalRodSlot() {
        Inventory inv = bot.getInventory();
        // Slots 0 to 35 cover the hotbar and main inventory, and the lowest matching slot wins.
        for (int i = 0; i < 36; i++)
            if (isOrbitalRod(inv.getItem(i)))
                return i;
        return -1;
    }

    // A fishing rod counts as an orbital rod when its custom data has a stab/nuke key.
    private static boolean isOrbitalRod(ItemStack st) {
        if (st.isEmpty() || !st.is(Items.FISHING_ROD))
            return false;
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null)
            return false;
        // Only key names are checked, lowercased, and their values are ignored.
        for (String k : cd.copyTag().keySet()) {
            String lk = k.toLowerCase(Locale.ROOT);
            if (lk.startsWith("stab") || lk.startsWith("nuke") || lk.startsWith("c_nuke"))
                return true;
        }
        return false;
    }

    private static boolean isAimRod(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null)
            return false;
        for (String k : cd.copyTag().keySet())
            if (k.toLowerCase(Locale.ROOT).contains("aim"))
                return true;
        return false;
    }

    private int findShieldSlot() {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++)
            if (inv.getItem(i).is(Items.SHIELD))
                return i;
        return -1;
    }

    private void faceEntity(LivingEntity target) {
        double dx = target.getX() - bot.getX();
        double dy = target.getEyeY() - bot.getEyeY();
        double dz = target.getZ() - bot.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Yaw is atan2(-dx, dz) in degrees, so a target 10 blocks east (dx 10, dz 0) gives -90.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch is negated so a target above gives a negative, upward pitch, and the 0.001 floor
        // keeps a target straight overhead near -90.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.max(horiz, 0.001))));
        bot.yHeadRot = bot.getYRot();
    }

    private void faceCastForward() {
        // Only pitch is levelled, so the cast goes along the bot's current yaw.
        bot.setXRot(0.0F);
        bot.yHeadRot = bot.getYRot();
    }
}
