/*
 * Runs the bootstrap end to end in a separate JVM against a local HTTP server started from
 * stubs/serve.sh, then checks that it exits with 0 and that its combined output contains the
 * launcher's version line. The fresh user.home and the two URL properties point every download at
 * that server and keep files inside the temporary folder.
 */
package fr.obnorio.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The whole sequence against stubs/serve.sh; needs a display (xvfb-run). */
    @Test
    public void downloadedJavaRunsDownloadedLauncher() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, which is released at once so the script can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        Process server = new ProcessBuilder("bash", "stubs/serve.sh", String.valueOf(port), "1.0").inheritIO().start();
        try {
            // Polls every 200 ms until version.txt answers, failing after 600 tries (about two
            // minutes) or as soon as the server process has died.
            for (int i = 0; ; i++) {
                try {
                    new URL(base + "/launcher/version.txt").openStream().close();
                    break;
                } catch (Exception notYet) {
                    assertTrue("stubs/serve.sh ne répond pas", i < 600 && server.isAlive());
                    Thread.sleep(200);
                }
            }
            File output = tmp.newFile("output.txt");
            // The child runs from target/classes, so the main classes must be compiled first;
            // stderr is merged into output.txt so the assertion messages show everything it
            // printed.
            Process bootstrap = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/java",
                    "-Duser.home=" + tmp.newFolder("home"),
                    "-Dobnorio.java.url=" + base,
                    "-Dobnorio.launcher.url=" + base + "/launcher",
                    "-cp", "target/classes", Bootstrap.class.getName())
                    .redirectErrorStream(true).redirectOutput(output).start();
            // Returns false if the bootstrap is still running after 60 seconds, which fails the
            // test.
            assertTrue(bootstrap.waitFor(60, TimeUnit.SECONDS));
            String printed = new String(Files.readAllBytes(output.toPath()), "UTF-8");
            assertEquals(printed, 0, bootstrap.exitValue());
            assertTrue(printed, printed.contains("[Launcher] Launcher 1.0 sur Java "));
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test.
            server.destroy();
        }
    }
}
