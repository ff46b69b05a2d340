/*
 * Keeps the local launcher jar current by comparing the version published on the update server
 * with the version recorded next to the jar. ensureLatestLauncher reads the remote version.txt
 * first, so the server must answer even when nothing needs downloading. It reuses the jar when
 * both local files exist and the recorded text equals the remote version; otherwise it downloads
 * the jar through JavaRuntimeFetcher.download and then records the new version.
 */
package fr.obnorio.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BiConsumer;

public class LauncherFetcher {

    private static final String UPDATE_URL = "https://obnorio.fr/launcher";

    public static File ensureLatestLauncher(BiConsumer<String, Double> progress) throws Exception {
        String base = System.getProperty("obnorio.launcher.url", UPDATE_URL);
        String latest;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(base + "/version.txt").openStream(), StandardCharsets.UTF_8))) {
            // Only the first line is used, and trimming drops the newline, e.g. "1.1\n" becomes
            // "1.1", the exact text stored locally.
            latest = reader.readLine().trim();
        }

        File dir = BootstrapPaths.getLauncherDir();
        File jar = new File(dir, "launcher.jar");
        File versionFile = new File(dir, "version.txt");
        // The stored file is compared without trimming; it matches because it holds exactly the
        // string written below.
        if (jar.isFile() && versionFile.isFile()
                && latest.equals(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8))) {
            progress.accept("Launcher à jour (" + latest + ").", 1.0);
            return jar;
        }

        JavaRuntimeFetcher.download(base + "/launcher.jar", jar, "Téléchargement du launcher...", progress);
        // Written after the jar, so an interrupted download is retried at the next start.
        Files.write(versionFile.toPath(), latest.getBytes(StandardCharsets.UTF_8));
        return jar;
    }
}
