package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server on a new folder with ZenviTro from the class path, once per test
 * class, so each test drives the plugin as players and the console would.
 */
public abstract class ServerTest {

    /**
     * Static, so every test in a class shares one folder and one server. JUnit deletes the folder
     * afterwards.
     */
    @TempDir
    protected static File folder;
    protected static StandInServer server;

    /**
     * The config is written before the first start, so the plugin finds this file and does not
     * copy its bundled one.
     */
    @BeforeAll
    static void startServer() throws IOException {
        // The bundled config.yml, with the update check pointed at this machine: no test asks Modrinth.
        File config = new File(folder, "plugins/ZenviTro/config.yml");
        config.getParentFile().mkdirs();
        try (InputStream bundled = ServerTest.class.getResourceAsStream("/config.yml")) {
            // If the bundled URL ever changes, replace leaves the text as it is and the tests
            // would reach Modrinth.
            Files.writeString(config.toPath(), new String(bundled.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("https://api.modrinth.com/v2", "http://127.0.0.1:9"));
        }
        server = StandInServer.start(folder);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Runs a console line and fails unless a line containing expected is printed within 5 s. */
    protected static void expect(String line, String expected) {
        server.run(line);
        // On failure, the last 15 output lines are shown. Math.max covers output shorter than
        // that.
        assertTrue(server.await(expected), () -> "no \"" + expected + "\" after \"" + line + "\"; last output:\n"
                + String.join("\n", server.output().subList(Math.max(0, server.output().size() - 15),
                        server.output().size())));
    }

    /**
     * Always the current instance, which after a restart is the new plugin.
     */
    protected static ZenviTro plugin() {
        return ZenviTro.getInstance();
    }
}
