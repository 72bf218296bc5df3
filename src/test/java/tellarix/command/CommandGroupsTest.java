package tellarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tellarix.BotSettings;
import tellarix.TestServer;
import tellarix.bot.loadout.RandomGearConfig;
import tellarix.spawn.SpawnArea;
import tellarix.team.TeamManager;

/** Spawn area, combat recording and random gear toggles, run as their users type them. */
class CommandGroupsTest {

    private TestServer s;

    @BeforeEach
    void start() {
        s = new TestServer();
        s.run("join Alex");
    }

    @AfterEach
    void stop() {
        s.close();
        SpawnArea.clear();
        BotSettings.randomGearConfig = new RandomGearConfig();
        BotSettings.randomChestLootConfig = new RandomGearConfig();
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    @Test
    void newBotsAppearInsideTheSpawnArea() throws Exception {
        assertTrue(s.run("tellarix spawnarea").contains("Spawn area: §fnot set"));
        assertTrue(s.run("tellarix spawnarea set 110 64 100 100 66 106")
                .contains("Spawn area set: §f100 64 100 to 110 66 106 in minecraft:overworld"));
        for (String b : List.of("b1", "b2", "b3")) {
            s.run("as Alex tellarix spawn " + b);
            Vec3 p = s.player(b).position();
            assertTrue(p.x >= 100 && p.x <= 110 && p.z >= 100 && p.z <= 106 && p.y == 64, p.toString());
        }
        assertTrue(Files.readString(s.dir.resolve("tellarix_settings.json")).contains("\"spawnArea\""));
        assertTrue(s.run("tellarix spawnarea clear").contains("Spawn area cleared."));
        s.run("as Alex tellarix spawn c1");
        assertEquals(new Vec3(0.5, 64, 0.5), s.player("c1").position());
    }

    @Test
    void recordingWritesARowPerPlayerAndTickAndTheHits() throws Exception {
        assertTrue(s.run("tellarix record stop").contains("Nothing was recorded."));
        assertTrue(s.run("tellarix record start").contains("Must be run as a player."));
        s.run("join Dan 2 64 0");
        assertTrue(s.run("as Alex tellarix record start").contains("Recording combat around §eAlex§r."));
        s.tick(3);
        s.player("Dan").attack(s.player("Alex"));
        s.tick(1);
        assertTrue(s.run("as Alex tellarix record stop").contains("Saved the combat recording to"));
        Path dir = s.dir.resolve("tellarix-recordings");
        List<String> rows;
        try (var files = Files.list(dir)) {
            Path csv = files.findFirst().orElseThrow();
            assertTrue(csv.getFileName().toString().matches("combat-\\d+\\.csv"));
            rows = Files.readAllLines(csv);
        }
        assertTrue(rows.get(0).startsWith("tick,kind,name,isBot,x,y,z"));
        assertEquals(8, rows.stream().filter(r -> r.contains(",STATE,")).count());
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("3,HIT,Dan,false,") && r.contains(",Alex,")), rows.toString());
    }

    /** What the toggles change in the gear is GearLootTest's; here the scopes, the saving and the refusals. */
    @Test
    void randomGearTogglesAreKeptPerScopeSavedAndChecked() throws Exception {
        s.run("tellarix randomgear allowshields off");
        assertTrue(s.run("tellarix randomgear cooked_beef off").contains("Random gear (global): §ecooked_beef§r = §foff"));
        s.run("tellarix teamcreate red");
        s.run("tellarix teamrandomgear red allowmace off");
        s.run("tellarix chestloot bread off");
        assertTrue(s.run("tellarix randomgear list").contains("(global) switched off: §fallowshields§7, §fcooked_beef\n"));
        assertTrue(s.run("tellarix teamrandomgear red list").contains("(team red) switched off: §fallowmace\n"));
        assertTrue(s.run("tellarix chestloot list").contains("(loot chests) switched off: §fbread\n"));
        assertTrue(Files.readString(s.dir.resolve("tellarix_settings.json")).contains("\"allowmace\": false"));
        assertTrue(s.run("tellarix randomgear swords off").contains("Unknown toggle"));
        assertTrue(s.run("tellarix randomgear bread maybe").contains("Use §eon§r or §eoff§r."));
        assertTrue(s.run("tellarix teamrandomgear blue allowmace off").contains("No team named"));
    }
}
