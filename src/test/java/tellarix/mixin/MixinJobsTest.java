/*
 * Checks behaviour the mod adds to game code paths: silent command feedback, a shorter shield
 * disable, player damage to bots recorded as hits and triggering revenge, per-subcommand counts in
 * stats, and pistons moving bots but not players. Each test starts with Alex at 0.5, 64, 0.5, and
 * bots are spawned through TellaRixApi at a chosen x. BotSettings flags and Stats are static, so
 * teardown resets them, turns autotarget back on and deletes teams before the next test.
 */
package tellarix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.BotSettings;
import tellarix.TestServer;
import tellarix.api.TellaRixApi;
import tellarix.stats.Stats;
import tellarix.team.TeamManager;

/** The jobs the mod's mixins carry: silent commands, fast shield, hit notices, command counts, pistons. */
class MixinJobsTest {

    private TestServer s;

    @BeforeEach
    void start() {
        s = new TestServer();
        s.run("join Alex 0.5 64 0.5");
    }

    @AfterEach
    void stop() {
        // Autotarget is restored by command while the server still runs; the static flags are
        // reset directly after it closes.
        s.run("tellarix settings autotarget on");
        s.close();
        BotSettings.silentCommands = false;
        BotSettings.fastShieldCooldown = false;
        BotSettings.statsEnabled = false;
        Stats.clear();
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    private ServerPlayer bot(String name, double x) {
        // Spawning must succeed; every bot faces yaw 0 at y 64, z 0.5 in the overworld.
        assertTrue(TellaRixApi.spawnBot(s.server, name, new Vec3(x, 64, 0.5), 0f, "minecraft:overworld"));
        return s.player(name);
    }

    @Test
    void silentDropsOnlyTellarixSuccessMessages() {
        s.run("tellarix settings silent on");
        // With silent on, a successful spawn prints nothing, yet Bob exists.
        assertEquals("", s.run("as Alex tellarix spawn Bob"));
        assertNotNull(s.player("Bob"));
        // Failures and success lines without the tag still reach the player.
        assertTrue(s.run("as Alex tellarix kill Nobody").contains("[TellaRix] No targets matched."));
        assertTrue(s.run("as Alex tellarix settings list").contains("§esilent§r = §fon"));
        // The report of turning silent off still reaches the player.
        assertTrue(s.run("as Alex tellarix settings silent off").contains("[TellaRix] global §esilent§r"));
    }

    /** Ticks the shield raised by {@code victim} stays on cooldown after an axe hit from {@code attacker}. */
    private int shieldDownTicks(ServerPlayer victim, ServerPlayer attacker) {
        // The shield is raised from the offhand, the slot whose cooldown is polled below.
        victim.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        victim.startUsingItem(InteractionHand.OFF_HAND);
        // The victim's own ticks only: an idle bot's AI would lower the shield.
        for (int i = 0; i < 5; i++) victim.doTick();
        // An axe hit on the raised shield must lower it without damage, so health stays at 20.
        attacker.attack(victim);
        assertFalse(victim.isUsingItem());
        assertEquals(20f, victim.getHealth());
        int ticks = 0;
        // Counts server ticks until the shield's cooldown ends.
        while (victim.getCooldowns().isOnCooldown(victim.getOffhandItem())) {
            s.tick(1);
            ticks++;
        }
        return ticks;
    }

    @Test
    void fastshieldHalvesTheShieldDisableForPlayersAndForBotsByTheirTeamSetting() {
        s.run("tellarix settings autotarget off");
        s.run("join Dan 2 64 0.5");
        ServerPlayer alex = s.player("Alex");
        ServerPlayer dan = s.player("Dan");
        dan.getInventory().setItem(0, new ItemStack(Items.DIAMOND_AXE));
        // Worked numbers: 100 ticks by default, halved to 50 with fastshield on.
        assertEquals(100, shieldDownTicks(alex, dan));
        s.run("tellarix settings fastshield on");
        assertEquals(50, shieldDownTicks(alex, dan));

        s.run("tellarix settings fastshield off");
        // Bob gets 50 only through red's team setting, while Alex, with fastshield off globally,
        // is back at 100.
        ServerPlayer bob = bot("Bob", -1.5);
        s.run("tellarix teamcreate red addbot Bob");
        s.run("tellarix teamsettings red fastshield on");
        assertEquals(50, shieldDownTicks(bob, dan));
        assertEquals(100, shieldDownTicks(alex, dan));
    }

    @Test
    void aPlayersDamageToABotSetsItsRevengeAndIsRecordedAsAHit() throws Exception {
        s.run("tellarix settings autotarget off");
        ServerPlayer alex = s.player("Alex");
        ServerPlayer bob = bot("Bob", 2.5);
        bob.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        // One tick passes after Bob is handed the sword and before recording starts.
        s.tick(1);
        s.run("as Alex tellarix record start");
        // Damage from a player that does not come through the attack event (an arrow, a sweep).
        bob.hurt(bob.level().damageSources().playerAttack(alex), 2f);
        // Neither self-damage nor damage without a player attacker is a hit.
        alex.hurt(alex.level().damageSources().playerAttack(alex), 1f);
        alex.hurt(alex.level().damageSources().fall(), 1f);
        s.tick(1);
        s.run("as Alex tellarix record stop");
        try (var files = Files.list(s.dir.resolve("tellarix-recordings"))) {
            // Only lines containing ,HIT, count, and Alex's 2-point damage to Bob must be the only
            // one.
            List<String> hits = Files.readAllLines(files.findFirst().orElseThrow()).stream().filter(r -> r.contains(",HIT,")).toList();
            assertEquals(1, hits.size(), hits.toString());
            // The line starts with 0,HIT,Alex,false and holds Bob and the amount as 2.000.
            assertTrue(hits.get(0).startsWith("0,HIT,Alex,false,") && hits.get(0).contains(",Bob,2.000,"), hits.get(0));
        }
        // With autotarget off only revenge sends Bob at Alex.
        float health = alex.getHealth();
        // Waits up to 120 ticks for Alex's health to drop below its value after the hits.
        for (int i = 0; i < 120 && alex.getHealth() >= health; i++) s.tick(1);
        assertTrue(alex.getHealth() < health, "Bob hits back");
    }

    @Test
    void onlyTellarixCommandsAreCountedBySubcommandEvenWhenTheyFail() {
        s.run("tellarix settings stats on");
        s.run("tellarix");
        s.run("as Alex tellarix SpawnArea");
        s.run("tellarix spawnarea");
        s.run("tellarixx spawnarea");
        s.run("list");
        // Worked count: bare tellarix gives 1. SpawnArea and spawnarea both land under spawnarea,
        // making 2, so case is folded. tellarixx and list are not counted.
        assertEquals(JsonParser.parseString("{\"bare\":1,\"spawnarea\":2}"), Stats.payload(s.server, 0).get("commands"));
    }

    @Test
    void aPistonPushesABotButNotAPlayer() {
        ServerPlayer bob = bot("Bob", 0.5);
        BlockPos pos = new BlockPos(0, 64, 0);
        // Bob shares Alex's spot, at x 0.5 inside the block moving east.
        PistonMovingBlockEntity.tick(s.server.overworld(), pos, Blocks.STONE.defaultBlockState(),
                new PistonMovingBlockEntity(pos, Blocks.STONE.defaultBlockState(), Direction.EAST));
        // One piston tick pushes Bob a whole block, to 1.5, while Alex stays at 0.5.
        assertEquals(1.5, bob.getX());
        assertEquals(0.5, s.player("Alex").getX());
    }
}
