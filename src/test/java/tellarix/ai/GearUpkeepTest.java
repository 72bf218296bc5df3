package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/** An idle bot keeps its gear up: OffhandManager fills the off-hand, MendingController mends armour. */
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
            bob.getInventory().setItem(9, new ItemStack(Items.TOTEM_OF_UNDYING));
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.TOTEM_OF_UNDYING));

            // A pure sword kit at full health raises a shield; the totem is parked where it was.
            bob.getInventory().setItem(8, new ItemStack(Items.SHIELD));
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.SHIELD));
            assertTrue(bob.getInventory().getItem(8).is(Items.TOTEM_OF_UNDYING));
            // At the retreat health (4 hearts) the totem comes back.
            bob.setHealth(8f);
            s.tick(2);
            assertTrue(bob.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        }
        try (TestServer s = new TestServer()) {
            // A mace in the bag is no pure sword kit: the shield stays in the bag.
            ServerPlayer bob = swordBot(s);
            bob.getInventory().setItem(1, new ItemStack(Items.MACE));
            bob.getInventory().setItem(8, new ItemStack(Items.SHIELD));
            bob.getInventory().setItem(9, new ItemStack(Items.TOTEM_OF_UNDYING));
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
            chest.setDamageValue(400);
            bob.setItemSlot(EquipmentSlot.CHEST, chest);
            bob.getInventory().setItem(5, new ItemStack(Items.EXPERIENCE_BOTTLE, 64));
            // Without Mending the bottles are kept.
            s.tick(20);
            assertEquals(64, bob.getInventory().getItem(5).getCount());

            chest.enchant(BuiltInRegistries.ENCHANTMENT.getOrThrow(
                    ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("mending"))), 1);
            s.tick(20);
            assertTrue(bob.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() < 400);
            assertTrue(bob.getInventory().getItem(5).getCount() < 64);
            // Mended whole, the bot stops throwing and holds its sword again.
            s.tick(150);
            assertEquals(0, bob.getItemBySlot(EquipmentSlot.CHEST).getDamageValue());
            assertTrue(bob.getMainHandItem().is(Items.DIAMOND_SWORD));
        }
    }
}
