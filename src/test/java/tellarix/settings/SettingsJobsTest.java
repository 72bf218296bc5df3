/*
 * Tests settings commands: global values, team overrides and techniques, read back as each bot's
 * effective values through EffectiveSettings. serverWithRed gives every test player Alex, bot Bob
 * on team red and bot Cid on no team, so Cid shows global values and Bob shows his team's.
 * Settings live in static fields of BotSettings. For that reason, tearDown closes the server and
 * resetSettingsAndTeams restores defaults and deletes every team. The save test also calls
 * resetSettingsAndTeams between its two servers, so that only the saved files can bring the values
 * back.
 */
package tellarix.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.TestServer;
import tellarix.team.TeamManager;

class SettingsJobsTest {

    private TestServer s;

    /** The mod's settings and teams are static: put them back as a fresh start has them. */
    static void resetSettingsAndTeams() {
        // New Values and TechniqueConfig objects hold the defaults that a fresh start has.
        BotSettings.gameplay = new GameplaySettingsScope.Values();
        BotSettings.techniques = new TechniqueConfig();
        BotSettings.nameTagColour = "none";
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    @AfterEach
    void tearDown() {
        // s is still null when a test fails before serverWithRed runs.
        if (s != null) s.close();
        resetSettingsAndTeams();
    }

    /** A server with player Alex and bots Bob (on team red) and Cid (on no team). */
    private TestServer serverWithRed() {
        s = new TestServer();
        s.run("join Alex");
        s.run("as Alex tellarix spawn Bob");
        s.run("as Alex tellarix spawn Cid");
        s.run("tellarix teamcreate red addbot Bob");
        return s;
    }

    @Test
    void globalAndTeamSettingsReachTheBots() {
        serverWithRed();
        // The reply shows the old value, 3.00 marked vanilla, and then the new one.
        assertTrue(s.run("tellarix settings attackrange 4.5").contains("global §eattackrange§r: §f3.00 (vanilla) §7→ §f4.50"));
        String shown = s.run("tellarix settings attackrange");
        assertTrue(shown.contains("global §eattackrange§r = §f4.50") && shown.contains("valid: 1.0–6.0 (blocks)"));
        assertTrue(s.run("tellarix teamsettings red attackrange 5").contains("team red §eattackrange§r"));
        // Bob has red's 5.0 and Cid has the global 4.5.
        assertEquals(5.0, EffectiveSettings.of("Bob").attackRange());
        assertEquals(4.5, EffectiveSettings.of("Cid").attackRange());
        // A value the team never set follows later global changes.
        s.run("tellarix settings retreattohealthreshold 0.5 hearts");
        assertEquals(0.5, EffectiveSettings.of("Bob").retreatHealthHearts());
        // Off the team, Bob plays by the global value again.
        s.run("tellarix teamcreate red removebot Bob");
        assertEquals(4.5, EffectiveSettings.of("Bob").attackRange());
    }

    @Test
    void badValuesKeysAndTeamsAreRefused() {
        serverWithRed();
        // Each refusal gives its own reason: not a number, out of the 1.0 to 6.0 range, not a
        // boolean, unknown colour, or unknown key.
        assertTrue(s.run("tellarix settings attackrange banana").contains("attackrange must be a number of blocks"));
        assertTrue(s.run("tellarix settings attackrange 7").contains("must be between 1.0 and 6.0"));
        assertTrue(s.run("tellarix settings usepotions maybe").contains("Invalid boolean"));
        assertTrue(s.run("tellarix settings nametagcolour puce").contains("Unknown colour"));
        assertTrue(s.run("tellarix settings nosuch 1").contains("Unknown setting"));
        // Cid still has the defaults of 3.0 and potions on, so none of the refused commands
        // changed anything.
        assertEquals(3.0, EffectiveSettings.of("Cid").attackRange());
        assertTrue(EffectiveSettings.of("Cid").usePotions());
        assertTrue(s.run("tellarix teamsettings blue attackrange 5").contains("No team named"));
        assertTrue(s.run("tellarix teamtechniques blue list").contains("No team named"));
        // A command that names a missing team does not create it.
        assertFalse(TeamManager.exists("blue"));
    }

    @Test
    void techniquesChangeWhatTheBotsRead() {
        serverWithRed();
        // The key stunslam is shown as stun-slam, and the reply shows the change from on to off.
        assertTrue(s.run("tellarix techniques stunslam off").contains("§estun-slam§7: §aon §7→ §coff"));
        assertTrue(s.run("tellarix techniques info stunslam").contains("state: §cOFF"));
        s.run("tellarix techniques stunslam variant easy");
        assertTrue(s.run("tellarix techniques stunslam variant bogus").contains("Invalid variant 'bogus'"));
        assertTrue(s.run("tellarix techniques nosuch on").contains("Unknown technique"));
        // cid is read once and checked again after later global commands, so those commands must
        // change this same object.
        TechniqueConfig cid = EffectiveSettings.of("Cid").techniques();
        assertFalse(cid.stunSlamEnabled());
        assertEquals(TechniqueConfig.StunSlamVariant.EASY, cid.stunSlamVariant);
        // Turning backstab on turns stun slam off, and the other way round.
        s.run("tellarix techniques stunslam on");
        s.run("tellarix techniques backstab on");
        assertTrue(cid.groundBackstab && !cid.stunSlam);
        // A team technique reaches the team's bots only.
        assertTrue(s.run("tellarix teamtechniques red maceswap off").contains("(team red)"));
        // Bob's effective config differs from the global one for maceSwap only, so cid still has
        // it on.
        assertFalse(EffectiveSettings.of("Bob").techniques().maceSwap);
        assertTrue(cid.maceSwap);
    }

    @Test
    void saveThenLoadRestoresSettingsAndTeams() {
        serverWithRed();
        // Every kind of saved value is set here: the roster, global settings, team settings,
        // techniques and team targets.
        s.run("tellarix teamcreate red addplayer Alex");
        s.run("tellarix settings attackrange 4");
        s.run("tellarix settings nametagcolour teal");
        s.run("tellarix teamsettings red usepotions off");
        s.run("tellarix teamsettings red nametagcolour crimson");
        s.run("tellarix techniques rocketmace variant v2_boost_turn_hit");
        s.run("tellarix teamtechniques red diveBomb off");
        s.run("tellarix teamtargets red mode specific");
        s.run("tellarix teamtargets red add Dan");
        s.run("tellarix teamtargets red revenge off");
        s.close();
        TestServer first = s;
        resetSettingsAndTeams();
        // The new server opens on the first server's directory, so everything asserted below was
        // read back from its files.
        s = new TestServer(first.dir);

        assertEquals(4.0, EffectiveSettings.of("Cid").attackRange());
        assertEquals("teal", BotSettings.nameTagColour);
        assertEquals(TechniqueConfig.RocketMaceVariant.V2_BOOST_TURN_HIT, BotSettings.techniques.rocketMaceVariant);
        TeamManager.BotTeam red = TeamManager.get("red");
        // Bot, player and target names come back as the same sets.
        assertEquals(java.util.Set.of("Bob"), red.getBotNames());
        assertEquals(java.util.Set.of("Alex"), red.getPlayerNames());
        assertEquals(TeamManager.TargetMode.SPECIFIC, red.getMode());
        assertEquals(java.util.Set.of("Dan"), red.getTargetNames());
        assertFalse(red.isRevengeMode());
        assertEquals("crimson", red.nameTagColour);
        assertFalse(EffectiveSettings.of("Bob").usePotions());
        assertTrue(EffectiveSettings.of("Cid").usePotions());
        assertFalse(EffectiveSettings.of("Bob").techniques().diveBomb);
        // red never set attackrange, so Bob has the saved global 4.0.
        assertEquals(4.0, EffectiveSettings.of("Bob").attackRange());
    }
}
