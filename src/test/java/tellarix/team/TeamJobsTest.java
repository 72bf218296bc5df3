/*
 * Tests team commands: changing and saving a roster, target modes and who gets attacked, spreading
 * specific targets over a team's bots, and name tag colours as scoreboard teams. start opens a
 * server with players Alex and Dan 3 blocks apart and spawns the given bots as Alex. Tests then
 * tick the server and read players' health, team state or the scoreboard. tearDown closes the
 * server, resets the global name tag colour and deletes every team, because team state is kept
 * outside the server.
 */
package tellarix.team;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tellarix.BotSettings;
import tellarix.TestServer;

class TeamJobsTest {

    private TestServer s;

    @AfterEach
    void tearDown() throws Exception {
        s.close();
        BotSettings.nameTagColour = "none";
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    private void start(String... bots) {
        s = new TestServer();
        s.run("join Alex 0 65 0");
        s.run("join Dan 3 65 0");
        for (String b : bots) s.run("as Alex tellarix spawn " + b);
    }

    @Test
    void rosterIsChangedSavedAndShown() throws Exception {
        start("Bob", "Cid");
        assertTrue(s.run("tellarix teamcreate red addbot Bob").contains("Added bot §eBob§r to team §ered§r."));
        s.run("tellarix teamcreate red addbot Cid");
        s.run("tellarix teamcreate red addplayer Alex");
        s.run("tellarix teamcreate red removebot Cid");
        // Only a bot that exists can be added.
        assertTrue(s.run("tellarix teamcreate red addbot Nobody").contains("No bot named"));
        // Cid was removed, so Bob is the only bot listed. The expected text runs across the line
        // break, including the prefix that comes before the second line.
        assertTrue(s.run("tellarix teammembers red").contains("  bots = §fBob\n[Server]   players = §fAlex"));
        // The change is written without closing the server: Alex is already in the settings file.
        assertTrue(Files.readString(s.dir.resolve("tellarix_settings.json")).contains("\"Alex\""));
        // A player is on one team at most; teamleave and teamjoin move them.
        s.run("tellarix teamcreate blue");
        // Adding Alex to blue while he is on red is refused, and the reply names red.
        assertTrue(s.run("tellarix teamcreate blue addplayer Alex").contains("is on team §ered§r"));
        assertTrue(s.run("as Alex tellarix teamleave").contains("Removed player §eAlex§r from team §ered§r."));
        assertTrue(s.run("as Alex tellarix teamleave").contains("You are not on a team."));
        s.run("as Alex tellarix teamjoin blue");
        assertEquals(Set.of("Alex"), TeamManager.get("blue").getPlayerNames());
        assertTrue(s.run("as Alex tellarix teamjoin green").contains("No team named"));
        // A bot added to another team leaves its old one.
        s.run("tellarix teamcreate blue addbot Bob");
        assertEquals(Set.of(), TeamManager.get("red").getBotNames());
        // Allies include the team's players, matched without regard to case, so alex finds Alex.
        // Dan is on no team and is not an ally.
        assertTrue(TeamManager.isAlliedWithBot("Bob", "alex"));
        assertFalse(TeamManager.isAlliedWithBot("Bob", "Dan"));
    }

    @Test
    void teamBotsAttackOnlyTheirTargetsAndNeverAllies() {
        start("Bob");
        s.run("join Gus 8 65 0");
        s.run("tellarix teamcreate red addbot Bob");
        s.run("tellarix teamcreate red addplayer Alex");
        s.run("tellarix teamcreate blue addplayer Gus");
        s.run("tellarix teamtargets red mode teams");
        s.run("tellarix teamtargets red addteam blue");
        ServerPlayer alex = s.player("Alex"), dan = s.player("Dan"), gus = s.player("Gus");
        // Over 200 ticks, Bob must hurt Gus of the targeted team blue and leave Dan, who is on no
        // team, at full health.
        s.tick(200);
        assertTrue(gus.getHealth() < gus.getMaxHealth());
        assertEquals(dan.getMaxHealth(), dan.getHealth());
        // Mode none leaves it to autotarget, which still spares the ally standing closest.
        s.run("leave Gus");
        s.run("tellarix teamtargets red mode none");
        // The fight may have carried the bot far off, so it gets time to walk back.
        for (int t = 0; t < 600 && dan.getHealth() == dan.getMaxHealth(); t++) s.tick(1);
        assertTrue(dan.getHealth() < dan.getMaxHealth());
        // Alex, an ally, must still be at full health.
        assertEquals(alex.getMaxHealth(), alex.getHealth());
    }

    @Test
    void teamTargetsAreSetAndBalancedAcrossTheBots() {
        start("Bob", "Cid", "Eve");
        for (String b : List.of("Bob", "Cid", "Eve")) s.run("tellarix teamcreate red addbot " + b);
        s.run("tellarix teamcreate blue addplayer Dan");
        assertTrue(s.run("tellarix teamtargets red mode specific").contains("mode set to §fspecific"));
        s.run("tellarix teamtargets red add Alex");
        s.run("tellarix teamtargets red add Dan");
        // Bob is red's own bot, so he cannot be a target. Likewise, red cannot add itself as a
        // target team.
        assertTrue(s.run("tellarix teamtargets red add Bob").contains("cannot attack"));
        assertTrue(s.run("tellarix teamtargets red addteam red").contains("cannot target itself"));
        assertTrue(s.run("tellarix teamtargets red mode sideways").contains("Unknown mode"));
        // The revenge command accepts on, off and toggle only.
        assertTrue(s.run("tellarix teamtargets red revenge maybe").contains("Use: on, off, toggle."));
        assertEquals(Set.of("Alex", "Dan"), TeamManager.get("red").getTargetNames());
        // 3 bots over 2 targets: two on the first target by name, one on the other.
        s.tick(20);
        Map<String, String> pins = TeamManager.get("red").getBotTargetAssignments();
        assertEquals(3, pins.size());
        assertEquals(2, Collections.frequency(pins.values(), "Alex"));
        assertEquals(1, Collections.frequency(pins.values(), "Dan"));
        // A pin on a player taken off the list no longer counts.
        s.run("tellarix teamtargets red remove Dan");
        // Finds, from the map read before the removal, the bot that was pinned on Dan.
        String danBot = pins.entrySet().stream().filter(e -> e.getValue().equals("Dan")).findFirst().get().getKey();
        // That bot's assigned target is now null, even though its pin was Dan.
        assertNull(TeamManager.getAssignedTarget(danBot));
        s.run("tellarix teamtargets red addteam blue");
        s.run("tellarix teamtargets red mode none");
        // Switching to mode none empties both the player target list and the team target list.
        assertTrue(TeamManager.get("red").getTargetNames().isEmpty() && TeamManager.get("red").getTargetTeamNames().isEmpty());
    }

    @Test
    void nameTagColoursPutBotsOnColourTeams() {
        start("Bob", "Cid");
        s.run("tellarix teamcreate red addbot Bob");
        s.run("tellarix settings nametagcolour teal");
        // The colour name Dark Red, with a space, is stored as dark_red.
        assertTrue(s.run("tellarix teamsettings red nametagcolour Dark Red").contains("§fdark_red"));
        // A player on no configured team keeps a scoreboard team given elsewhere.
        s.server.getScoreboard().addPlayerToTeam("Dan", s.server.getScoreboard().addPlayerTeam("guests"));
        // One tick gives the colour teams time to be applied.
        s.tick(1);
        // Colour teams are named tellarix_c_ plus the colour. Bob gets his team's colour and Cid
        // gets the global teal.
        assertEquals("tellarix_c_dark_red", colourTeam("Bob"));
        assertEquals("tellarix_c_teal", colourTeam("Cid"));
        assertEquals("guests", colourTeam("Dan"));
        s.run("tellarix teamsettings red nametagcolour none");
        s.tick(1);
        // With red's colour set to none, Bob falls back to the global teal.
        assertEquals("tellarix_c_teal", colourTeam("Bob"));
        s.run("tellarix settings nametagcolour off");
        s.tick(1);
        // Turning the global colour off takes Bob off every scoreboard team.
        assertNull(colourTeam("Bob"));
    }

    private String colourTeam(String name) {
        PlayerTeam t = s.server.getScoreboard().getPlayersTeam(name);
        // Returns null when the name is on no scoreboard team.
        return t == null ? null : t.getName();
    }
}
