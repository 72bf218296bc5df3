package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/**
 * A bot keeps itself and its gear up: HealingController eats, OffhandManager fills the off-hand,
 * MendingController mends armour, RangedController keeps a crossbow loaded.
 */
class GearUpkeepTest {

    private static ServerPlayer swordBot(TestServer s) {
        s.run("tellarix spawn Bob");
        ServerPlayer bob = s.player("Bob");
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        return bob;
    }

    @Test
    void theOffhandHoldsATotemAndAShieldOnlyForAHealthyPureSwordKit() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = swordBot(s);
            // Slot 9 is in the main inventory, not the hotbar, and the totem is still found there.
            bob.getInventory().setItem(9, new ItemStack(Items.TOTEM_OF_UNDYING));
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.TOTEM_OF_UNDYING));

            // A pure sword kit at full health raises a shield; the totem is parked where it was.
            bob.getInventory().setItem(8, new ItemStack(Items.SHIELD));
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.SHIELD));
            // The totem is parked in slot 8, the slot the shield came from.
            assertTrue(bob.getInventory().getItem(8).is(Items.TOTEM_OF_UNDYING));
            // At the retreat health (4 hearts) the totem comes back.
            bob.setHealth(8f);
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        }
        try (TestServer s = new TestServer()) {
            // A mace in the bag is no pure sword kit: the shield stays in the bag.
            ServerPlayer bob = swordBot(s);
            // The same sword, shield and totem as above, plus a mace in slot 1.
            bob.getInventory().setItem(1, new ItemStack(Items.MACE));
            bob.getInventory().setItem(8, new ItemStack(Items.SHIELD));
            bob.getInventory().setItem(9, new ItemStack(Items.TOTEM_OF_UNDYING));
            // Five ticks, more than the two the swaps above needed.
            s.tick(5);
            assertTrue(bob.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
            assertTrue(bob.getInventory().getItem(8).is(Items.SHIELD));
        }
    }

    @Test
    void experienceBottlesMendWornMendingArmourOnly() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = swordBot(s);
            ItemStack chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
            // 400 points of wear. The checks below only need it to fall and then reach 0.
            chest.setDamageValue(400);
            bob.setItemSlot(EquipmentSlot.CHEST, chest);
            bob.getInventory().setItem(5, new ItemStack(Items.EXPERIENCE_BOTTLE, 64));
            // Without Mending the bottles are kept.
            s.tick(20);
            assertEquals(64, bob.getInventory().getItem(5).getCount());

            chest.enchant(BuiltInRegistries.ENCHANTMENT.getOrThrow(
                    ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("mending"))), 1);
            s.tick(20);
            // Within 20 ticks of the enchantment, both the wear and the bottle count drop.
            assertTrue(bob.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() < 400);
            assertTrue(bob.getInventory().getItem(5).getCount() < 64);
            // Mended whole, the bot stops throwing and holds its sword again.
            s.tick(150);
            assertEquals(0, bob.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
            assertTrue(bob.getMainHandItem().is(Items.DIAMOND_SWORD));
        }
    }

    @Test
    void aBotOverTheReengageHealthTakesAGoldenAppleWhenItsTargetIsFarOffOrEats() {
        // 15 of 20: over the re-engage health (14) but hurt. Alex is far off, or near and eating.
        // Bob has no weapon, so he cannot get ahead of Alex on health before the apple is eaten.
        for (boolean far : new boolean[] {true, false}) {
            // Each case runs on its own fresh server.
            try (TestServer s = new TestServer()) {
                s.run("tellarix spawn Bob");
                ServerPlayer bob = s.player("Bob");
                ItemStack apples = new ItemStack(Items.GOLDEN_APPLE, 8);
                bob.getInventory().setItem(0, apples);
                bob.setHealth(15f);
                // Alex at x 30.5 is the far case, and at 6.5 the near one.
                s.run("join Alex " + (far ? 30.5 : 6.5) + " 64 0.5");
                if (!far) {
                    s.player("Alex").getInventory().setItem(0, new ItemStack(Items.GOLDEN_APPLE));
                    // In the near case Alex is in the middle of eating a golden apple.
                    s.player("Alex").startUsingItem(InteractionHand.MAIN_HAND);
                }
                assertTrue(SpecialAttacksTest.tickUntil(s, 40, () -> apples.getCount() < 8), far ? "far off" : "eating");
            }
        }
    }

    @Test
    void aLowBotEatsBreadByBreadAndStopsOnceItsHealthIsBack() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = swordBot(s);
            ItemStack bread = new ItemStack(Items.BREAD, 16);
            bob.getInventory().setItem(1, bread);
            // Health 2 of 20, under the retreat health of 8.
            bob.setHealth(2f);
            assertTrue(SpecialAttacksTest.tickUntil(s, 60, () -> bread.getCount() < 16));
            // The stand-in has no regeneration: the health comes back by hand, over the retreat
            // health (8) but under the re-engage health (14). One more bread makes it enough.
            bob.setHealth(12f);
            s.tick(120);
            // 16 less one bread at low health and one more after the reset leaves 14. A third
            // would mean eating past the re-engage health.
            assertEquals(14, bread.getCount());
            // Not left eating.
            assertFalse(bob.isUsingItem());
        }
    }

    @Test
    void anIdleBotKeepsItsCrossbowLoaded() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = swordBot(s);
            ItemStack crossbow = new ItemStack(Items.CROSSBOW);
            // Charged from the start with one arrow, and no other arrows are given. The check
            // shows the load is kept over 40 idle ticks.
            crossbow.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(List.of(new ItemStack(Items.ARROW))));
            bob.getInventory().setItem(1, crossbow);
            s.tick(40);
            assertTrue(CrossbowItem.isCharged(bob.getInventory().getItem(1)));
        }
    }
}
