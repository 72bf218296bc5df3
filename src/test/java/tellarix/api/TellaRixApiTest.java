package tellarix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import tellarix.TestServer;

/** S28: an add-on spawns, orders and removes real bots, and hears of deaths. */
class TellaRixApiTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void addOnSpawnsHuntsRemovesAndHearsOfDeaths() {
        List<String> deaths = new ArrayList<>();
        TellaRixEvents.registerDeathListener((victim, killer) ->
                deaths.add(victim.getName().getString() + " by " + (killer == null ? null : killer.getName().getString())));
        try (TestServer s = new TestServer()) {
            s.run("join Alex");
            s.run("tellarix settings autotarget off");
            try {
                assertTrue(TellaRixApi.spawnBot(s.server, "Dan", new Vec3(6, 64, 6), 0f, OVERWORLD));
                assertTrue(TellaRixApi.spawnBot(s.server, "Eve", new Vec3(-6, 64, -6), 0f, OVERWORLD));
                assertFalse(TellaRixApi.spawnBot(s.server, "alex", Vec3.ZERO, 0f, OVERWORLD));
                assertFalse(TellaRixApi.spawnBot(s.server, "Fay", Vec3.ZERO, 0f, "minecraft:nowhere"));
                assertEquals(List.of("Dan", "Eve"), TellaRixApi.listBots());
                assertSame(s.player("Dan"), TellaRixApi.resolveBot(s.server, "dan"));
                assertFalse(TellaRixApi.isBot(s.server, "Alex"));

                ServerPlayer alex = s.player("Alex");
                s.tick(40);
                assertEquals(20f, alex.getHealth(), "no one hunts Alex with autotarget off");
                assertTrue(TellaRixApi.hunt("Dan", "Alex"));
                assertFalse(TellaRixApi.hunt("Dan", "Eve"), "bots are not hunted");
                s.tick(100);
                assertTrue(alex.getHealth() < 20f, "Dan hunted Alex down");

                assertTrue(TellaRixApi.despawnBot(s.server, "Eve"));
                assertFalse(TellaRixApi.despawnBot(s.server, "Eve"));
                assertNull(s.player("Eve"));

                ServerPlayer dan = s.player("Dan");
                alex.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.NETHERITE_SWORD));
                for (int i = 0; i < 10 && dan.isAlive(); i++) {
                    s.tick(12);
                    alex.attack(dan);
                }
                s.tick(1);
                assertEquals(List.of("Dan by Alex"), deaths);
            } finally {
                s.run("tellarix settings autotarget on");
            }
        }
    }
}
