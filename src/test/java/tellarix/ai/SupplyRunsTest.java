package tellarix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/** Supplies from shulker boxes: RestockController's ender-chest regear and ShulkerRaidController's steal. */
class SupplyRunsTest {

    private static ServerPlayer minerBot(TestServer s) {
        s.run("tellarix spawn Bob");
        ServerPlayer bob = s.player("Bob");
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        bob.getInventory().setItem(1, new ItemStack(Items.DIAMOND_PICKAXE));
        return bob;
    }

    private static int count(Inventory inv, Item item) {
        int n = 0;
        // Slots 0 to 40: main inventory, armour (36 to 39) and offhand (40).
        for (int i = 0; i <= 40; i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Runs an idle bot with no totems, an ender chest and 2 totems in a shulker in its ender chest; returns the bot. */
    private static ServerPlayer regear(TestServer s) {
        ServerPlayer bob = minerBot(s);
        bob.getInventory().setItem(2, new ItemStack(Items.ENDER_CHEST));
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        // Two totems and 5 paper. After the regear, only the paper should be left inside.
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.TOTEM_OF_UNDYING), new ItemStack(Items.TOTEM_OF_UNDYING), new ItemStack(Items.PAPER, 5))));
        // Slot 3 of the ender chest. The box must come back to this same slot.
        bob.getEnderChestInventory().setItem(3, box);
        // 250 ticks for the whole regear run.
        s.tick(250);
        return bob;
    }

    @Test
    void aBotOutOfTotemsRegearsFromTheShulkerInItsEnderChest() {
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = regear(s);
            // The chest was put down, the shulker placed, looted, mined and stored back, the chest mined.
            assertEquals(2, count(bob.getInventory(), Items.TOTEM_OF_UNDYING));
            ItemStack back = bob.getEnderChestInventory().getItem(3);
            assertTrue(back.is(Items.SHULKER_BOX));
            assertEquals(List.of("5 minecraft:paper"), back.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().map(ItemStack::toString).toList());
            assertEquals(0, count(bob.getInventory(), Items.SHULKER_BOX));
            assertEquals(0, count(bob.getInventory(), Items.ENDER_CHEST));
            // The chest (hardness 22.5) fell to the pickaxe within a step's 200 ticks; a bare hand needs 675.
            assertEquals(8, count(bob.getInventory(), Items.OBSIDIAN));
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings enderchestregear off");
                ServerPlayer bob = regear(s);
                assertEquals(0, count(bob.getInventory(), Items.TOTEM_OF_UNDYING));
                // The ender chest never leaves the inventory.
                assertEquals(1, count(bob.getInventory(), Items.ENDER_CHEST));
            } finally {
                s.run("tellarix settings enderchestregear on");
            }
        }
    }

    /** Alex joins beside a placed shulker box holding 16 golden apples; the bot fights for 60 ticks. */
    private static ServerPlayer raid(TestServer s, BlockPos box) {
        ServerPlayer bob = minerBot(s);
        s.run("join Alex 10.5 64 0.5");
        // The box sits at (10, 64, 3), 2.5 blocks from Alex along z.
        s.player("Alex").level().setBlock(box, Blocks.SHULKER_BOX.defaultBlockState(), 3);
        ((Container) bob.level().getBlockEntity(box)).setItem(0, new ItemStack(Items.GOLDEN_APPLE, 16));
        s.tick(60);
        return bob;
    }

    @Test
    void aBotStealsTheShulkerBoxPlacedBesideItsTarget() {
        BlockPos box = new BlockPos(10, 64, 3);
        try (TestServer s = new TestServer()) {
            ServerPlayer bob = raid(s, box);
            // Walk and all took less than the 60 ticks a bare hand needs on the box (hardness 2): the pickaxe counts.
            assertTrue(bob.level().getBlockState(box).isAir());
            // 90 more ticks before the inventory is searched for the box.
            s.tick(90);
            ItemStack stolen = ItemStack.EMPTY;
            for (int i = 0; i < 36; i++) if (bob.getInventory().getItem(i).is(Items.SHULKER_BOX)) stolen = bob.getInventory().getItem(i);
            // The apples are still inside, so the box was taken whole, not emptied.
            assertEquals(List.of("16 minecraft:golden_apple"), stolen.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().map(ItemStack::toString).toList());
        }
        try (TestServer s = new TestServer()) {
            try {
                s.run("tellarix settings shulkersteal off");
                ServerPlayer bob = raid(s, box);
                // With stealing off, the box is still in place after the 60 ticks.
                assertTrue(bob.level().getBlockState(box).is(Blocks.SHULKER_BOX));
                assertEquals(0, count(bob.getInventory(), Items.SHULKER_BOX));
            } finally {
                s.run("tellarix settings shulkersteal on");
            }
        }
    }
}
