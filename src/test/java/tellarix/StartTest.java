package tellarix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startJoinCommandAndStop() {
        TestServer s = new TestServer();
        assertTrue(Files.isDirectory(s.dir.resolve("tellarix_teamskins")));
        assertTrue(Files.isDirectory(s.dir.resolve("tellarix_namepool")));
        // The extensions file goes to the Fabric config folder, not the server folder.
        assertTrue(Files.exists(net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("tellarix_extensions.json")));
        s.run("join Alex");
        assertTrue(s.run("as Alex tellarix settings list").contains("[Alex] [TellaRix] Settings (global):"));
        assertTrue(s.run("tellarix nosuchthing").contains("Incorrect argument for command"));
        s.close();
        // Checked only after close, so files written at shutdown count.
        assertTrue(Files.exists(s.dir.resolve("tellarix_settings.json")));
        assertTrue(Files.exists(s.dir.resolve("tellarix_paths.json")));
        // Covers everything printed from start to stop.
        assertFalse(s.printed().contains("Exception"));
    }
}
