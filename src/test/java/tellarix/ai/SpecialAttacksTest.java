package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/**
 * Issue 9's special attacks, each run by the whole AI of a spawned bot against a joined player:
 * once to a result, once declining. A "smash" is a hit landed after a fall of more than 1.5
 * blocks, the fall the mace's bonus needs.
 */
class SpecialAttacksTest {

    /**
     * A bot spawned by the console, given only these items and, once it stands, put at x = 0.5;
     * then Alex joins at ax.
     */
    private static ServerPlayer fight(TestServer s, double ax, ItemStack... items) {
        s.run("tellarix spawn Bob");
        s.tick(1);
        ServerPlayer bob = s.player("Bob");
        // Items fill slots from 0. Slots 0 to 8 are the hotbar, so a kit's slot 9 lies off it.
        for (int i = 0; i < items.length; i++) bob.getInventory().setItem(i, items[i]);
        // Waits up to 40 ticks for the bot to land, then moves it to a block centre at y 64, the
        // level Watch measures rise from.
        for (int i = 0; i < 40 && !bob.onGround(); i++) s.tick(1);
        bob.setPos(0.5, 64, 0.5);
        s.run("join Alex " + ax + " 64 0.5");
        return bob;
    }

    private static ItemStack enchanted(Item item, String enchantment, int level) {
        ItemStack stack = new ItemStack(item);
        // getOrThrow makes an unknown enchantment name fail the test instead of giving a plain
        // stack.
        stack.enchant(BuiltInRegistries.ENCHANTMENT.getOrThrow(
                ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(enchantment))), level);
        return stack;
    }

    private static int count(ServerPlayer bot, Item item) {
        int n = 0;
        // Slots 0 to 35 only: hotbar and main inventory, no armour or offhand.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = bot.getInventory().getItem(i);
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    /** Fresh stacks of a kit used twice. */
    private static ItemStack[] copies(ItemStack[] kit) {
        ItemStack[] out = new ItemStack[kit.length];
        // Stacks are mutable and get used up or damaged in a fight, so each server needs its own
        // copies of a kit.
        for (int i = 0; i < kit.length; i++) out[i] = kit[i].copy();
        return out;
    }

    /** Mace, elytra (slot 9) and what else is given; a diamond chestplate worn. */
    private static ServerPlayer elytraBot(TestServer s, double ax, ItemStack second) {
        ItemStack[] kit = new ItemStack[10];
        // Slots 2 to 8 stay empty; the elytra in slot 9 sits off the hotbar.
        Arrays.fill(kit, ItemStack.EMPTY);
        kit[0] = new ItemStack(Items.MACE);
        kit[1] = second;
        kit[9] = new ItemStack(Items.ELYTRA);
        ServerPlayer bob = fight(s, ax, kit);
        bob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
        return bob;
    }

    /** Ticks until the condition holds, at most max ticks; whether it came true. */
    static boolean tickUntil(TestServer s, int max, BooleanSupplier done) {
        // The condition is read before each tick and once more at the end. If it already holds, no
        // tick runs.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) s.tick(1);
        return done.getAsBoolean();
    }

    /** Whether an entity of the kind is near the fight. */
    private static boolean any(ServerPlayer bot, EntityType<?> type) {
        // A 40 by 40 box around the origin, from y 60 to 80, where fight puts both players.
        return !bot.level().getEntitiesOfClass(Entity.class, new AABB(-20, 60, -20, 20, 80, 20),
                e -> e.getType() == type).isEmpty();
    }

    /** What some ticks of the fight showed, watched tick by tick. */
    private static final class Watch {
        float smashed;         // health the target lost to smashes
        float biggest;         // the biggest smash
        double rise;           // highest the bot's feet got above the ground
        boolean glided;        // the bot opened an elytra
        boolean glidedAgain;   // ... after a smash had landed
        boolean teleported;    // the bot moved more than 3 blocks in one tick
        boolean spearAtRange;  // held the spear with the target more than 6 blocks away
        boolean spearInOffhand;
        boolean smashedInElytra; // a smash landed with the elytra worn

        Watch(TestServer s, ServerPlayer bot, ServerPlayer target, int ticks) {
            // Stops once the target dies; the fields keep what was reached by then.
            for (int i = 0; i < ticks && target.isAlive(); i++) {
                // Read before the tick, so a hit is judged by the fall that led up to it.
                float hp = target.getHealth();
                double y = bot.getY();
                double fall = bot.fallDistance;
                var at = bot.position();
                s.tick(1);
                float lost = hp - target.getHealth();
                // Fall so far plus the drop during this tick. For example, fallDistance 1.2 and a
                // 0.4 drop make 1.6, a smash.
                if (lost > 0 && fall + Math.max(0, y - bot.getY()) > 1.5) {
                    smashed += lost;
                    biggest = Math.max(biggest, lost);
                    smashedInElytra |= bot.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
                }
                rise = Math.max(rise, bot.getY() - 64);
                glided |= bot.isFallFlying();
                // Uses smashed as already updated this tick, so a glide in the tick of the smash
                // counts.
                glidedAgain |= smashed > 0 && bot.isFallFlying();
                // More than 3 blocks in one tick is taken as a teleport.
                teleported |= bot.position().distanceTo(at) > 3;
                spearAtRange |= bot.getMainHandItem().is(Items.DIAMOND_SPEAR) && bot.distanceTo(target) > 6;
                spearInOffhand |= bot.getOffhandItem().is(Items.DIAMOND_SPEAR);
            }
        }
    }

    @Test
    void windChargeMaceLaunchesNextToTheTargetAndSmashesUnlessSwitchedOff() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 2.5, new ItemStack(Items.MACE), new ItemStack(Items.WIND_CHARGE, 16));
            Watch w = new Watch(s, bob, s.player("Alex"), 80);
            assertTrue(w.rise > 4, "launched " + w.rise);
            // More than a full-charge mace hit (7), even a critical one.
            assertTrue(w.biggest > 11, "smash " + w.biggest);
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques windcharge-mace off");
                ServerPlayer bob = fight(s, 2.5, new ItemStack(Items.MACE), new ItemStack(Items.WIND_CHARGE, 16));
                Watch w = new Watch(s, bob, s.player("Alex"), 60);
                // All 16 charges are still held, so none was thrown.
                assertEquals(16, count(bob, Items.WIND_CHARGE));
                // Under 2 blocks of rise, so no launch.
                assertTrue(w.rise < 2);
            } finally {
                s.run("tellarix techniques windcharge-mace on");
            }
        }
    }

    @Test
    void spearMaceDashesInFromAfarThenSmashesUnlessSwitchedOff() {
        ItemStack[] kit = {new ItemStack(Items.MACE), enchanted(Items.DIAMOND_SPEAR, "lunge", 3),
                new ItemStack(Items.WIND_CHARGE, 16)};
        try (TestServer s = new TestServer()) {
            // The players start 15 blocks apart, well past the 6 blocks spearAtRange looks for.
            Watch w = new Watch(s, fight(s, 15.5, copies(kit)), s.player("Alex"), 120);
            assertTrue(w.spearAtRange);
            assertTrue(w.smashed > 11, "smashed " + w.smashed);
            // Without the offhand option, the spear never goes to the offhand.
            assertFalse(w.spearInOffhand);
        }
        // spear-double-pop.offhand: after the jab the spear waits in the offhand, the mace smashes.
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques spear-double-pop.offhand on");
                Watch w = new Watch(s, fight(s, 15.5, copies(kit)), s.player("Alex"), 120);
                assertTrue(w.spearInOffhand);
                assertTrue(w.smashed > 11, "smashed " + w.smashed);
            } finally {
                s.run("tellarix techniques spear-double-pop.offhand off");
            }
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques spear-macing off");
                // Half the ticks of the runs above, and never once is the spear held more than 6
                // blocks out.
                Watch w = new Watch(s, fight(s, 15.5, copies(kit)), s.player("Alex"), 60);
                assertFalse(w.spearAtRange);
            } finally {
                s.run("tellarix techniques spear-macing on");
            }
        }
    }

    @Test
    void rocketElytraDiveSmashesPutsTheChestplateBackAndLandsWhenTheTargetGoes() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = elytraBot(s, 15.5, new ItemStack(Items.FIREWORK_ROCKET, 16));
            Watch w = new Watch(s, bob, s.player("Alex"), 150);
            assertTrue(w.glided);
            assertTrue(w.biggest > 11, "smash " + w.biggest);
            // The elytra is off by the time the smash lands.
            assertFalse(w.smashedInElytra);
            // The diamond chestplate is back on within 40 ticks of the watch.
            assertTrue(tickUntil(s, 40, () -> bob.getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE)));
        }
        // v4_windburst_loop keeps the elytra on for the fall.
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques rocket-mace variant v4_windburst_loop");
                ServerPlayer bob = elytraBot(s, 15.5, new ItemStack(Items.FIREWORK_ROCKET, 16));
                assertTrue(new Watch(s, bob, s.player("Alex"), 150).smashedInElytra);
            } finally {
                // Puts back v1_climb_drop, the variant the other runs use.
                s.run("tellarix techniques rocket-mace variant v1_climb_drop");
            }
        }
        // detap-breach: a low target takes a Breach mace hit before the dive's (Density) smash.
        for (boolean detap : new boolean[] {true, false}) {
            try (TestServer s = new TestServer()) {
                try {
                    s.run("tellarix techniques detap-breach " + (detap ? "on" : "off"));
                    ServerPlayer bob = elytraBot(s, 15.5, new ItemStack(Items.FIREWORK_ROCKET, 16));
                    // Slot 0's plain mace is swapped for a Density one. The Breach mace goes in
                    // slot 2, after the rockets in slot 1.
                    bob.getInventory().setItem(0, enchanted(Items.MACE, "density", 5));
                    ItemStack breach = enchanted(Items.MACE, "breach", 4);
                    bob.getInventory().setItem(2, breach);
                    // At 6 health, Alex is the low target detap-breach is about.
                    s.player("Alex").setHealth(6);
                    new Watch(s, bob, s.player("Alex"), 150);
                    assertFalse(s.player("Alex").isAlive());
                    // A mace that hits takes durability damage, so damage shows whether the Breach
                    // mace was swung.
                    assertEquals(detap, breach.getDamageValue() > 0);
                } finally {
                    // Always back to on, whichever value this run set.
                    s.run("tellarix techniques detap-breach on");
                }
            }
        }
        // The target leaves mid-flight: the bot glides down and wears its chestplate again.
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = elytraBot(s, 15.5, new ItemStack(Items.FIREWORK_ROCKET, 16));
            // Waits for the bot to glide above y 70, 6 blocks up, before Alex leaves.
            assertTrue(tickUntil(s, 60, () -> bob.isFallFlying() && bob.getY() > 70));
            s.run("leave Alex");
            assertTrue(tickUntil(s, 200, () -> bob.onGround() && !bob.isFallFlying()
                    && bob.getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE)));
        }
        // One rocket is not enough for the dive.
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = elytraBot(s, 15.5, new ItemStack(Items.FIREWORK_ROCKET, 1));
            // With one rocket, the elytra is never opened in 60 ticks.
            assertFalse(new Watch(s, bob, s.player("Alex"), 60).glided);
        }
    }

    /** Elytra in slot 9, hotbar full, no chestplate: landed, the elytra is parked without writing over an item. */
    @Test
    void elytraSpearRunWithAFullHotbarAndNoChestplateLandsWithEveryItemKept() {
        ItemStack[] kit = new ItemStack[10];
        kit[0] = new ItemStack(Items.DIAMOND_SPEAR);
        kit[1] = new ItemStack(Items.FIREWORK_ROCKET, 16);
        // Paper stacks of 2 to 8 fill the rest of the hotbar, 35 in all. Every size is distinct,
        // so any stack written over shows in the sum.
        for (int i = 2; i < 9; i++) kit[i] = new ItemStack(Items.PAPER, i);
        kit[9] = new ItemStack(Items.ELYTRA);
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 15.5, kit);
            assertTrue(tickUntil(s, 60, bob::isFallFlying));
            // The chest slot ends empty, since no chestplate was given.
            assertTrue(tickUntil(s, 200, () -> bob.onGround() && bob.getItemBySlot(EquipmentSlot.CHEST).isEmpty()));
            assertEquals(35, count(bob, Items.PAPER));
            // The elytra is counted in slots 0 to 35, so it was parked in the inventory.
            assertEquals(1, count(bob, Items.ELYTRA));
        }
    }

    @Test
    void rocketlessElytraLaunchesOnAWindChargeAndGlidesOntoAFarTargetOnly() {
        // windcharge-mace off, so the smash is the glide's and not a plain wind-charge mace's.
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix techniques windcharge-mace off");
                // The players start 16 blocks apart, far enough for the glide.
                ServerPlayer bob = elytraBot(s, 16.5, new ItemStack(Items.WIND_CHARGE, 16));
                Watch w = new Watch(s, bob, s.player("Alex"), 100);
                assertTrue(w.glided);
                assertTrue(w.biggest > 11, "smash " + w.biggest);
            } finally {
                s.run("tellarix techniques windcharge-mace on");
            }
        }
        // Too near to glide to: the plain wind-charge mace fights instead.
        try (TestServer s = new TestServer()) {
            // Only 4 blocks apart.
            ServerPlayer bob = elytraBot(s, 4.5, new ItemStack(Items.WIND_CHARGE, 16));
            Watch w = new Watch(s, bob, s.player("Alex"), 80);
            assertFalse(w.glided);
        }
    }

    @Test
    void windBurstLoopRelaunchesAfterADiveSmashOnlyWithSelfResetAndVariantV4() {
        // windcharge-mace off, so no launch but the loop's own follows a smash. Alex wears a
        // chestplate to live through the first one. v1's smash does not arm the loop.
        String[][] runs = {{"v4_windburst_loop", "on"}, {"v4_windburst_loop", "off"}, {"v1_climb_drop", "on"}};
        for (String[] run : runs) {
            try (TestServer s = new TestServer()) {
                try {
                    s.run("tellarix techniques windcharge-mace off");
                    s.run("tellarix techniques rocket-mace variant " + run[0]);
                    s.run("tellarix techniques wc-reset.selfreset " + run[1]);
                    ServerPlayer bob = elytraBot(s, 12.5, new ItemStack(Items.WIND_CHARGE, 16));
                    s.player("Alex").setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
                    Watch w = new Watch(s, bob, s.player("Alex"), 110);
                    assertTrue(w.smashed > 0);
                    // Reference comparison: only the first run, v4 with selfreset on, glides again
                    // after the smash.
                    assertEquals(run == runs[0], w.glidedAgain);
                } finally {
                    s.run("tellarix techniques windcharge-mace on");
                    s.run("tellarix techniques rocket-mace variant v1_climb_drop");
                    s.run("tellarix techniques wc-reset.selfreset on");
                }
            }
        }
    }

    @Test
    void tridentMaceRiptidesUpOnDryGroundOnlyWithRiptideAnywhere() {
        ItemStack[] kit = {new ItemStack(Items.MACE), enchanted(Items.TRIDENT, "riptide", 3)};
        try (TestServer s = new TestServer()) {
            try {
                // Riptide normally launches only in water or rain. This setting lets it work on
                // dry ground.
                s.run("tellarix settings riptideanywhere on");
                Watch w = new Watch(s, fight(s, 12.5, copies(kit)), s.player("Alex"), 100);
                assertTrue(w.rise > 10, "launched " + w.rise);
                assertTrue(w.biggest > 11, "smash " + w.biggest);
            } finally {
                s.run("tellarix settings riptideanywhere off");
            }
        }
        try (TestServer s = new TestServer()) {
            // Without the setting, less than 2 blocks of rise in 60 ticks.
            assertTrue(new Watch(s, fight(s, 12.5, copies(kit)), s.player("Alex"), 60).rise < 2);
        }
    }

    @Test
    void pearlCatchOffAWallTeleportsTheBotOverTheTargetForASmashUnlessSwitchedOff() {
        ItemStack[] kit = {new ItemStack(Items.MACE), new ItemStack(Items.WIND_CHARGE, 16),
                new ItemStack(Items.ENDER_PEARL, 16)};
        try (TestServer s = new TestServer()) {
            try {
                // Angle catching for this run only; the finally puts back smart.
                s.run("tellarix settings pearlcatchtype angle");
                ServerPlayer bob = fight(s, 10.5, copies(kit));
                // A wall behind Alex catches the pearl thrown out over him.
                for (int y = 64; y < 76; y++) {
                    for (int z = -4; z <= 4; z++) {
                        // Flag 3 updates neighbours and sends the change to clients.
                        bob.level().setBlock(new BlockPos(12, y, z), Blocks.STONE.defaultBlockState(), 3);
                    }
                }
                Watch w = new Watch(s, bob, s.player("Alex"), 80);
                assertTrue(w.teleported);
                assertTrue(w.biggest > 11, "smash " + w.biggest);
            } finally {
                s.run("tellarix settings pearlcatchtype smart");
            }
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings pearlcatch off");
                // Alex is 5 blocks away, and all 16 pearls must stay.
                ServerPlayer bob = fight(s, 5.5, copies(kit));
                new Watch(s, bob, s.player("Alex"), 60);
                assertEquals(16, count(bob, Items.ENDER_PEARL));
            } finally {
                s.run("tellarix settings pearlcatch on");
            }
        }
    }

    @Test
    void tntCartIsLaidLitAndBlowsUpUnderTheTargetUnlessCartingIsOff() {
        ItemStack[] kit = {new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.RAIL, 16),
                new ItemStack(Items.TNT_MINECART), new ItemStack(Items.FLINT_AND_STEEL)};
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, copies(kit));
            ServerPlayer alex = s.player("Alex");
            // The cart is out within 20 ticks.
            assertTrue(tickUntil(s, 20, () -> any(bob, EntityType.TNT_MINECART)));
            // The rail lies in Alex's own block.
            assertTrue(bob.level().getBlockState(alex.blockPosition()).is(Blocks.RAIL));
            // The cart vanishes within 100 ticks when it blows up, and the blast kills Alex.
            assertTrue(tickUntil(s, 100, () -> !any(bob, EntityType.TNT_MINECART)));
            assertFalse(alex.isAlive());
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings carting off");
                ServerPlayer bob = fight(s, 3.5, copies(kit));
                s.tick(40);
                // All 16 rails are kept, so nothing was laid.
                assertEquals(16, count(bob, Items.RAIL));
            } finally {
                s.run("tellarix settings carting on");
            }
        }
    }

    @Test
    void crystalGoesOnObsidianBesideTheTargetAndIsBlownUpButNeedsABase() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.END_CRYSTAL, 16),
                    new ItemStack(Items.OBSIDIAN, 16));
            ServerPlayer alex = s.player("Alex");
            // Faster than a sword could kill him.
            assertTrue(tickUntil(s, 20, () -> !alex.isAlive()));
            // Exactly one obsidian and one crystal are used, and no crystal is left standing.
            assertEquals(15, count(bob, Items.OBSIDIAN));
            assertEquals(15, count(bob, Items.END_CRYSTAL));
            assertFalse(any(bob, EntityType.END_CRYSTAL));
        }
        // No obsidian to put down and no floor of it: no crystal.
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.END_CRYSTAL, 16));
            s.tick(40);
            // No obsidian, so all 16 crystals are kept.
            assertEquals(16, count(bob, Items.END_CRYSTAL));
        }
        // Too low on health to take the blast and no totem: no obsidian, nor a crystal on a floor of it.
        for (boolean floor : new boolean[] {false, true}) {
            try (TestServer s = new TestServer()) {
                ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.END_CRYSTAL, 16),
                        new ItemStack(Items.OBSIDIAN, 16));
                // With the floor case, obsidian already lies at (4, 63, 0), under the block beside
                // Alex's at x 3. Even so, no crystal goes on it.
                if (floor) bob.level().setBlock(new BlockPos(4, 63, 0), Blocks.OBSIDIAN.defaultBlockState(), 3);
                // 12 health, and no totem was given.
                bob.setHealth(12);
                s.tick(40);
                assertEquals(16, count(bob, Items.OBSIDIAN));
                assertEquals(16, count(bob, Items.END_CRYSTAL));
            }
        }
    }

    @Test
    void respawnAnchorIsPlacedChargedAndBlownUpButNeedsGlowstone() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.RESPAWN_ANCHOR, 4),
                    new ItemStack(Items.GLOWSTONE, 16));
            ServerPlayer alex = s.player("Alex");
            assertTrue(tickUntil(s, 20, () -> !alex.isAlive()));
            // One anchor and one glowstone are used.
            assertEquals(3, count(bob, Items.RESPAWN_ANCHOR));
            assertEquals(15, count(bob, Items.GLOWSTONE));
            // Blown up, it leaves no anchor behind.
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-3, 64, -3), new BlockPos(6, 64, 4))) {
                assertFalse(bob.level().getBlockState(p).is(Blocks.RESPAWN_ANCHOR));
            }
        }
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD),
                    new ItemStack(Items.RESPAWN_ANCHOR, 4));
            s.tick(40);
            // No glowstone, so the anchor is never placed.
            assertEquals(4, count(bob, Items.RESPAWN_ANCHOR));
        }
        // Too low on health to take the blast and no totem: no anchor.
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = fight(s, 3.5, new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.RESPAWN_ANCHOR, 4),
                    new ItemStack(Items.GLOWSTONE, 16));
            bob.setHealth(12);
            s.tick(40);
            assertEquals(4, count(bob, Items.RESPAWN_ANCHOR));
        }
    }
}
