/*
 * Makes sure a Java 21 runtime is present under the bootstrap's Java directory, downloading and
 * unpacking one when its java executable is missing, and provides the streaming download helper
 * that LauncherFetcher also calls. ensureJava21 builds the download address from the OS name and
 * CPU architecture, saves the archive beside the runtime directory, unpacks it there with the
 * system tar, and returns the executable's path. Progress goes to the caller's callback as a
 * message and a ratio, where 1.0 means a step is done.
 */
package fr.obnorio.bootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BiConsumer;

public class JavaRuntimeFetcher {

    private static final String ADOPTIUM_URL = "https://api.adoptium.net";

    public static File ensureJava21(BiConsumer<String, Double> progress) throws Exception {
        // Any os.name containing "win" counts as Windows and any containing "mac" as macOS; every
        // other name gets the Linux paths and download.
        String os = System.getProperty("os.name").toLowerCase();
        boolean windows = os.contains("win");
        boolean mac = os.contains("mac");
        File dir = BootstrapPaths.getJava21Dir();
        // On macOS the runtime uses a bundle layout, so the executable sits under Contents/Home;
        // this one file's presence is the only install check.
        File java = new File(dir, mac ? "Contents/Home/bin/java" : windows ? "bin/java.exe" : "bin/java");
        if (java.isFile()) {
            progress.accept("Java 21 déjà installé.", 1.0);
            return java;
        }

        String arch = System.getProperty("os.arch").toLowerCase();
        // The obnorio.java.url property can replace the base. Only aarch64 or arm64 selects
        // aarch64; any other arch asks for x64, e.g. Linux on amd64 gives
        // .../21/ga/linux/x64/jre/hotspot/normal/eclipse.
        String url = System.getProperty("obnorio.java.url", ADOPTIUM_URL) + "/v3/binary/latest/21/ga/"
                + (windows ? "windows" : mac ? "mac" : "linux") + "/"
                + (arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x64")
                + "/jre/hotspot/normal/eclipse";
        // Adoptium serves a .zip for Windows and a .tar.gz elsewhere; tar unpacks both.
        File archive = new File(dir.getParentFile(), windows ? "java21.zip" : "java21.tar.gz");
        // download throws on any non-200 answer, so nothing is unpacked in that case.
        download(url, archive, "Téléchargement de Java 21...", progress);

        progress.accept("Installation de Java 21...", 1.0);
        // The archive's one top folder holds the runtime, so it is stripped.
        Process tar = new ProcessBuilder("tar", "-xf", archive.getAbsolutePath(), "--strip-components=1",
                "-C", dir.getAbsolutePath()).inheritIO().start();
        // A non-zero exit from tar, e.g. on bytes that are not an archive, throws before the
        // archive is deleted or a path is returned.
        if (tar.waitFor() != 0) {
            throw new IOException("Échec de l'extraction de Java 21 (code " + tar.exitValue() + ")");
        }
        // Reached only after a successful extraction, so a failed run leaves the archive on disk
        // until the next download overwrites it.
        archive.delete();
        return java;
    }

    /** Downloads url into target, reporting bytes read over Content-Length; the launcher step uses it too. */
    static void download(String url, File target, String message, BiConsumer<String, Double> progress)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 throws with the code and url before target is opened, so an
        // error never truncates an existing file.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " pour " + url);
        }
        // This is -1 when the server sends no Content-Length; progress is then not reported during
        // the copy.
        long total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                read += n;
                if (total > 0) {
                    // E.g. 4096 of 16384 bytes reports 0.25, and the last chunk reports 1.0 when
                    // the length was exact.
                    progress.accept(message, (double) read / total);
                }
            }
        }
    }
}
