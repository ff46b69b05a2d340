/*
 * Tests both fetchers against an in-process HTTP server whose answers come from the served map and
 * which logs each request path in requests. Before each test, user.home is set to a fresh
 * temporary folder and both URL properties are pointed at this server; after each test the server
 * is stopped. The request log lets tests count downloads, showing when a fetcher reuses local
 * files.
 */
package fr.obnorio.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class FetchersTest {

    /**
     * The path ensureJava21 requests on a Linux host; only an os.arch of exactly aarch64 selects
     * aarch64, anything else x64.
     */
    private static final String JRE_PATH = "/v3/binary/latest/21/ga/linux/"
            + ("aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x64") + "/jre/hotspot/normal/eclipse";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the local server serves, by path; any other path answers 404. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * A thread-safe list, because server handler threads append while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own home folder, so nothing installed by an earlier test is found.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Unknown paths get the body "absent" with status 404, which download turns into an
            // IOException.
            byte[] body = served.getOrDefault(path, "absent".getBytes());
            // Sending the exact body length gives the fetcher a Content-Length, so it reports
            // progress.
            exchange.sendResponseHeaders(served.containsKey(path) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The server was bound to port 0, so the real port is read back here.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("obnorio.java.url", base);
        System.setProperty("obnorio.launcher.url", base + "/launcher");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void javaIsDownloadedAndUnpackedOnceThenReused() throws Exception {
        // Builds a fake runtime, a one-line shell script at jdk-21-jre/bin/java, packed with one
        // top folder that the fetcher strips, so it lands at bin/java.
        File java = new File(tmp.newFolder("jdk-21-jre", "bin"), "java");
        Files.write(java.toPath(), "#!/bin/sh\n".getBytes());
        java.setExecutable(true);
        File archive = new File(tmp.getRoot(), "jre.tar.gz");
        new ProcessBuilder("tar", "-czf", archive.getPath(), "-C", tmp.getRoot().getPath(), "jdk-21-jre")
                .start().waitFor();
        served.put(JRE_PATH, Files.readAllBytes(archive.toPath()));

        List<String> reports = new CopyOnWriteArrayList<>();
        File installed = JavaRuntimeFetcher.ensureJava21((msg, ratio) -> reports.add(msg + " " + ratio));
        assertEquals(new File(BootstrapPaths.getJava21Dir(), "bin/java"), installed);
        assertTrue(installed.canExecute());
        // With an exact Content-Length, the last download report is 1.0.
        assertTrue(reports.contains("Téléchargement de Java 21... 1.0"));

        // The second call finds the executable and makes no request, so the log still holds one
        // entry.
        assertEquals(installed, JavaRuntimeFetcher.ensureJava21((msg, ratio) -> { }));
        assertEquals(1, requests.size());
    }

    @Test
    public void javaHttpErrorAndBadArchiveAreThrown() throws Exception {
        // First nothing is served, so the 404 fails the download; then bytes that tar cannot
        // unpack fail the extraction.
        assertThrows(Exception.class, () -> JavaRuntimeFetcher.ensureJava21((msg, ratio) -> { }));
        served.put(JRE_PATH, "not an archive".getBytes());
        assertThrows(Exception.class, () -> JavaRuntimeFetcher.ensureJava21((msg, ratio) -> { }));
    }

    @Test
    public void launcherIsDownloadedOnlyWhenItsVersionChanges() throws Exception {
        publish("1.0");
        File jar = LauncherFetcher.ensureLatestLauncher((msg, ratio) -> { });
        assertEquals("jar 1.0", new String(Files.readAllBytes(jar.toPath())));
        // An unchanged version makes no jar request; publishing 1.1 adds one, for two jar requests
        // in all.
        LauncherFetcher.ensureLatestLauncher((msg, ratio) -> { });
        publish("1.1");
        jar = LauncherFetcher.ensureLatestLauncher((msg, ratio) -> { });
        assertEquals("jar 1.1", new String(Files.readAllBytes(jar.toPath())));
        assertEquals(2, requests.stream().filter(path -> path.endsWith(".jar")).count());
    }

    @Test
    public void launcherServerDownIsThrown() {
        // Stopping first makes the version.txt read fail before any file is touched.
        server.stop(0);
        assertThrows(Exception.class, () -> LauncherFetcher.ensureLatestLauncher((msg, ratio) -> { }));
    }

    private void publish(String version) {
        // The trailing newline exercises trimming, and each jar body names its version so the test
        // can tell which copy was downloaded.
        served.put("/launcher/version.txt", (version + "\n").getBytes());
        served.put("/launcher/launcher.jar", ("jar " + version).getBytes());
    }
}
