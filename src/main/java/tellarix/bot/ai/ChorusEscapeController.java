package tellarix.bot.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import tellarix.EffectiveSettings;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.WebDetect;

/**
 * Eat a chorus fruit to escape a trap. It fires only when chorus escape is
 * enabled for the bot and the bot is trapped (touching a web with >=3 sides
 * blocked), and a cooldown follows each use.
 */
public final class ChorusEscapeController {

    private static final int BOX_SIDES = 3;     // >=3 of the 4 horizontal neighbours solid
    private static final int EAT_WINDUP = 16;   // ticks to eat the fruit
    private static final int COOLDOWN = 60;     // anti-spam backstop

    private final ServerPlayer bot;
    private final MinecraftServer server;
    private final String botName;

    private boolean eating = false;
    private int eatTicks = 0;
    private int cooldown = 0;

    public ChorusEscapeController(ServerPlayer bot, MinecraftServer server) {
        this.bot = bot;
        this.server = server;
        this.botName = bot.getName().getString();
    }

    public void reset() {
        if (eating && bot.isUsingItem()) bot.stopUsingItem();
        eating = false;
        eatTicks = 0;
    }

    /** Drive it each tick. Returns true while it owns the bot (eating). */
    public boolean tick() {
        // The countdown runs even while eating, but cooldown is only set once eating ends.
        if (cooldown > 0) cooldown--;

        if (eating) {
            BotCommands.stopMoving(server, botName);
            // The fruit is finished by hand after EAT_WINDUP ticks instead of waiting for the use
            // to finish on its own.
            if (++eatTicks >= EAT_WINDUP) {
                // finish eating the held fruit (falls back to just consuming it)
                // and close the use either way
                ItemStack held = bot.getMainHandItem();
                if (held.is(Items.CHORUS_FRUIT)) {
                    try { held.finishUsingItem(bot.level(), bot); }
                    catch (Exception e) { held.shrink(1); }
                }
                if (bot.isUsingItem()) bot.stopUsingItem();
                eating = false;
                eatTicks = 0;
                cooldown = COOLDOWN;
                return false;
            }
            // Restarts the use if something stopped it, so the eat keeps running until the windup
            // ends.
            if (!bot.isUsingItem()) {
                bot.gameMode.useItem(bot, bot.level(), bot.getMainHandItem(), InteractionHand.MAIN_HAND);
            }
            return true;
        }

        if (cooldown > 0) return false;
        if (!EffectiveSettings.of(botName).chorusEscape()) return false;   // per-bot setting
        if (!isTrapped()) return false;                                     // web + >=3 side blocks
        int slot = findChorusSlot();
        if (slot < 0) return false;                                         // none in inventory

        Inventory inv = bot.getInventory();
        // A fruit in the main inventory is moved to the hotbar first; the slot it ends up in is
        // selected.
        inv.selected = InventoryUtils.moveToHotbarSafe(inv, slot);
        BotCommands.stopMoving(server, botName);
        // Any item use already running is stopped so the new use starts on the fruit.
        if (bot.isUsingItem()) bot.stopUsingItem();
        bot.gameMode.useItem(bot, bot.level(), inv.getSelectedItem(), InteractionHand.MAIN_HAND);
        eating = true;
        eatTicks = 0;
        return true;
    }

    /**
     * True only when the bot touches a cobweb and at least BOX_SIDES of the
     * four horizontal directions are blocked at feet or head height.
     */
    private boolean isTrapped() {
        Level level = bot.level();
        BlockPos feet = bot.blockPosition();
        if (!WebDetect.touchingWeb(bot)) return false;
        int blocked = 0;
        // A side counts as blocked when either the feet or the head block beside the bot has a
        // collision shape. A web at feet level alone does not block a side.
        for (BlockPos n : new BlockPos[]{feet.north(), feet.south(), feet.east(), feet.west()}) {
            if (isSolid(level, n) || isSolid(level, n.above())) blocked++;
        }
        return blocked >= BOX_SIDES;
    }

    private static boolean isSolid(Level level, BlockPos p) {
        // A non-empty collision shape counts as solid, so slabs and fences count too.
        return !level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    private int findChorusSlot() {
        Inventory inv = bot.getInventory();
        // Returns the inventory index (0-35). The caller moves it to the hotbar.
        for (int i = 0; i < 36; i++) {
            if (inv.getItem(i).is(Items.CHORUS_FRUIT)) return i;
        }
        return -1;
    }
}
