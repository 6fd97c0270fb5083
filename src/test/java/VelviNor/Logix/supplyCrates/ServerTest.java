package VelviNor.Logix.supplyCrates;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plugin from the test classpath on the stand-in server in a temporary folder; lines are
 * fed to its console as a server owner would type them.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    StandInServer server;

    SupplyCrates start(String... options) {
        server = StandInServer.start(dir, options);
        return (SupplyCrates) server.loadPlugin(getClass().getClassLoader());
    }

    /** Stops and starts again in the same folder. */
    SupplyCrates restart(String... options) {
        server.stop();
        return start(options);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        server.clearOutput();
        for (String line : lines) {
            server.console(line);
        }
        return server.output();
    }

    @AfterEach
    void stopServer() {
        if (StandInServer.get() != null) {
            StandInServer.get().stop();
        }
    }
}
