/*
 * Checks random gear and loot chests. It rolls giveRandomGear under global randomgear and per-team
 * teamrandomgear switches, refills chests within a range, and has a bot in FFA loot mode take from
 * them. Item ids are collected as strings from any Container and matched by tier prefix. Each test
 * switches back, in a finally block, the settings it changed, and the gear test also deletes its
 * team.
 */
package tellarix.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;
import tellarix.api.TellaRixApi;
import tellarix.team.TeamManager;

/** S21: random gear within what the config allows; loot chests refilled; FFA bots loot them. */
class GearLootTest {
    /**
     * The four metal tiers switched off globally; leather is left allowed.
     */
    private static final String[] METALS = { "allowcopper", "allowiron", "allowdiamond", "allownetherite" };

    /** The item ids of what {@code c} holds; none for a chest broken open. */
    private static List<String> items(Object o) {
        List<String> out = new ArrayList<>();
        // Anything that is not a Container, such as a null block entity, gives an empty list.
        if (!(o instanceof Container c)) return out;
        for (int i = 0; i < c.getContainerSize(); i++) {
            // Ids come from the item's toString, such as minecraft:cobweb.
            if (!c.getItem(i).isEmpty()) out.add(c.getItem(i).getItem().toString());
        }
        return out;
    }

    /** Every id of 30 random kits given to the bot. */
    private static List<String> rolls(ServerPlayer bot) {
        List<String> all = new ArrayList<>();
        // Thirty rolls, reading the whole inventory after each, make it very likely that any
        // allowed tier shows up.
        for (int i = 0; i < 30; i++) {
            TellaRixApi.giveRandomGear(bot);
            all.addAll(items(bot.getInventory()));
        }
        return all;
    }

    private static boolean anyTier(List<String> ids, String... tiers) {
        // A tier matches an id containing it plus an underscore; for example iron matches
        // minecraft:iron_helmet.
        return ids.stream().anyMatch(id -> List.of(tiers).stream().anyMatch(t -> id.contains(t + "_")));
    }

    @Test
    void botsGetOnlyTheGearTheirGlobalOrTeamConfigAllows() {
        try (TestServer s = new TestServer()) {
            s.run("tellarix spawn Bob");
            s.run("tellarix spawn Cid");
            s.run("tellarix teamcreate Red addbot Cid");
            // Globally only leather stays allowed, and team Red then forbids leather too.
            for (String m : METALS) s.run("tellarix randomgear " + m + " off");
            s.run("tellarix teamrandomgear Red allowleather off");
            try {
                List<String> bob = rolls(s.player("Bob")), cid = rolls(s.player("Cid"));
                assertTrue(anyTier(bob, "leather"));
                assertFalse(anyTier(bob, "copper", "iron", "diamond", "netherite"), bob.toString());
                // Cid, on Red, still rolls iron, which Red allows though the global switch is off.
                assertTrue(anyTier(cid, "iron"));
                assertFalse(anyTier(cid, "leather"), "Cid's team allows no leather");
            } finally {
                for (String m : METALS) s.run("tellarix randomgear " + m + " on");
                TeamManager.delete("Red");
            }
        }
    }

    @Test
    void refillRerollsChestsInRangeAndAnFfaBotLootsThem() {
        try (TestServer s = new TestServer()) {
            ServerLevel level = s.server.overworld();
            BlockPos[] near = { new BlockPos(6, 64, 3), new BlockPos(-5, 64, 0), new BlockPos(0, 64, -7) };
            BlockPos far = new BlockPos(40, 64, 0);
            // The near chests lie 5 to about 7 blocks from the origin, and the far one lies 40
            // blocks away.
            for (BlockPos p : List.of(near[0], near[1], near[2], far)) level.setBlock(p, Blocks.CHEST.defaultBlockState(), 3);
            for (BlockPos p : List.of(near[0], far)) ((Container) level.getBlockEntity(p)).setItem(0, new ItemStack(Items.COBWEB, 64));
            // The cobwebs put in the near chest go, and none come back with webs off.
            s.run("tellarix chestloot allowwebs off");
            try {
                // A range of 10 refills only the three near chests.
                assertTrue(s.run("tellarix ffa refill 10").contains("Refilled §f3§r chest(s)."));
            } finally {
                s.run("tellarix chestloot allowwebs on");
            }
            List<String> loot = new ArrayList<>();
            for (BlockPos p : near) loot.addAll(items(level.getBlockEntity(p)));
            assertFalse(loot.isEmpty());
            // The cobwebs in the near chest were replaced, and none came back with webs off.
            assertFalse(loot.contains("minecraft:cobweb"), loot.toString());
            // The far chest is untouched and still holds its full stack of 64 cobwebs.
            assertEquals(List.of("minecraft:cobweb"), items(level.getBlockEntity(far)));
            assertEquals(64, ((Container) level.getBlockEntity(far)).getItem(0).getCount());

            s.run("tellarix spawn Bob");
            assertTrue(s.run("tellarix ffa Bob on").contains("§fBob§r FFA loot mode on."));
            // Three hundred ticks give Bob time to reach the chests and take from them.
            s.tick(300);
            s.run("tellarix ffa Bob off");
            List<String> left = new ArrayList<>();
            for (BlockPos p : near) left.addAll(items(level.getBlockEntity(p)));
            // Fewer items remain in the near chests than after the refill, and Bob holds
            // something.
            assertTrue(left.size() < loot.size(), "Bob took from the chests");
            assertFalse(items(s.player("Bob").getInventory()).isEmpty());
        }
    }
}
