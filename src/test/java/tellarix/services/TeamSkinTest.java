/*
 * Tests team skins. startWithBobOnRed starts a local signing server, points the mod at it through
 * the tellarix.skinSigningUrl property, and puts bot Bob on team red. png writes a blank image
 * into the team skins folder. tickUntilDressed ticks until Bob wears a texture, and assertWears
 * ties that texture to the PNG's SHA-256. One test sets, lists and clears a skin. The other sets a
 * skin whose file is not yet an image, then mends the file before the retry. tearDown closes both
 * servers, clears the property and deletes every team.
 */
package tellarix.services;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.properties.Property;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import skinsigning.SkinSigningServer;
import tellarix.TestServer;
import tellarix.team.TeamManager;

class TeamSkinTest {

    /**
     * Both fields are set in startWithBobOnRed, and tearDown uses them without a null check, so
     * every test must call it first.
     */
    private SkinSigningServer signing;
    private TestServer s;

    @AfterEach
    void tearDown() {
        s.close();
        signing.stop();
        System.clearProperty("tellarix.skinSigningUrl");
        for (String t : TeamManager.teamNames()) TeamManager.delete(t);
    }

    /** The signing stand-in, and a server with bot Bob on team red. */
    private ServerPlayer startWithBobOnRed() throws Exception {
        signing = new SkinSigningServer(0);
        // The signing server is built with port 0, and the URL uses whatever port() then reports.
        System.setProperty("tellarix.skinSigningUrl", "http://127.0.0.1:" + signing.port() + "/generate/upload");
        s = new TestServer();
        s.run("join Alex");
        s.run("as Alex tellarix spawn Bob");
        s.run("tellarix teamcreate red addbot Bob");
        return s.player("Bob");
    }

    private Path png(String skin) throws Exception {
        Path png = s.dir.resolve("tellarix_teamskins/" + skin + ".png");
        // The image is a fully transparent 64 by 64 ARGB image, the size of a player skin.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        return png;
    }

    private static String textures(ServerPlayer p) {
        // Returns the value of the first textures property, or null when the profile has none.
        for (Property prop : p.getGameProfile().properties().get("textures")) return prop.value();
        return null;
    }

    /** Wear checks (every 40 ticks) until the bot wears a texture; the upload runs in the background. */
    private void tickUntilDressed(ServerPlayer bot) throws InterruptedException {
        // The loop sleeps 100 ms between 40-tick steps so the background upload can finish. It
        // gives up after 150 rounds, about 15 seconds of sleep, and the next assertion then fails.
        for (int i = 0; i < 150 && textures(bot) == null; i++) {
            Thread.sleep(100);
            s.tick(40);
        }
    }

    /** The texture the bot wears names the SHA-256 of the PNG, so it was signed from that file. */
    private static void assertWears(ServerPlayer bot, Path png) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(png)));
        // The texture value is Base64. Decoded as UTF-8, it must contain the lowercase hex digest
        // of the PNG's bytes.
        assertTrue(new String(Base64.getDecoder().decode(textures(bot)), StandardCharsets.UTF_8).contains(hash));
    }

    @Test
    void teamSkinDressesTheTeamsBots() throws Exception {
        ServerPlayer bob = startWithBobOnRed();
        Path png = png("steel");
        // The skin name gets .png added to it, and the team must exist.
        assertTrue(s.run("tellarix teamskin set red nope").contains("No skin '§enope.png§r'"));
        assertTrue(s.run("tellarix teamskin set blue steel").contains("No team named"));
        assertTrue(s.run("tellarix teamskin set red steel").contains("Team §ered§r is now wearing §esteel§r"));
        tickUntilDressed(bob);
        assertWears(bob, png);
        // The signed result is saved beside the PNG as steel.texture.json.
        assertTrue(Files.exists(s.dir.resolve("tellarix_teamskins/steel.texture.json")));
        // 1/1 counts Bob as wearing the skin out of red's one bot.
        assertTrue(s.run("tellarix teamskin list").contains("§ered§7=§fsteel§7 (1/1 wearing)"));
        s.run("tellarix teamskin clear red");
        // Clearing takes the texture off at once, without any ticks.
        assertNull(textures(bob));
        assertTrue(s.run("tellarix teamskin clear red").contains("has no team skin"));
    }

    @Test
    void aSkinTheServiceRefusesIsRetriedOnceFixed() throws Exception {
        ServerPlayer bob = startWithBobOnRed();
        Path png = s.dir.resolve("tellarix_teamskins/mend.png");
        // Text in place of an image makes the first upload fail.
        Files.writeString(png, "not a png");
        // The PNG is read as set starts its upload, so mending the file now only helps a retry.
        s.run("tellarix teamskin set red mend");
        // Overwrites the same file with a real image.
        png("mend");
        tickUntilDressed(bob);
        assertWears(bob, png);
    }
}
