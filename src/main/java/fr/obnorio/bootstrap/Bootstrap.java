/*
 * Shows a progress window on the Swing event thread, then runs the setup steps on a separate
 * thread so the window stays responsive. Each step reports progress into its own slice of one
 * shared bar: first a Java runtime file, then a launcher jar. The sequence then starts that jar as
 * a child process with the obtained runtime, echoes its output and exits.
 */
package fr.obnorio.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Bootstrap {

    public static void main(String[] args) {
        // The window is built on the event dispatch thread, as Swing components must be.
        SwingUtilities.invokeLater(Bootstrap::start);
    }

    private static void start() {
        BootstrapWindow window = new BootstrapWindow();
        window.setVisible(true);

        // The blocking steps run here, off the event thread; setStatus queues its updates back
        // onto the event thread.
        new Thread(() -> runBootstrapSequence(window)).start();
    }

    private static void runBootstrapSequence(BootstrapWindow window) {
        try {
            // === ÉTAPE 1 : JAVA 21 ===
            window.setStatus("Vérification de Java...", 0.05);

            // The step's own ratio maps into the range 0.05 to 0.50, so a ratio of 0.5 gives 0.05
            // + 0.225 = 0.275, shown as 28 on the bar.
            File java21 = JavaRuntimeFetcher.ensureJava21(
                    (msg, ratio) -> window.setStatus(msg, 0.05 + (ratio * 0.45)) // 5% → 50%
            );

            // === ÉTAPE 2 : LAUNCHER ===
            window.setStatus("Vérification du launcher...", 0.55);

            // Maps into 0.55 to 0.95, so a ratio of 0.5 gives 0.75. The fixed calls at 0.55 and
            // 1.0 fill the gaps between slices.
            File launcherJar = LauncherFetcher.ensureLatestLauncher(
                    (msg, ratio) -> window.setStatus(msg, 0.55 + (ratio * 0.40)) // 55% → 95%
            );

            // === ÉTAPE 3 : LANCEMENT ===
            window.setStatus("Démarrage...", 1.0);

            launchMainApp(java21, launcherJar);

            // The short pause gives the last status and output lines time to appear before
            // System.exit stops this JVM, along with its daemon reader thread.
            Thread.sleep(500);
            System.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the bar resets to 0 and the thread ends after the dialog without exiting,
            // so the window stays open.
            window.setStatus("Erreur : " + e.getMessage(), 0.0);
            JOptionPane.showMessageDialog(
                    window,
                    "Une erreur est survenue :\n" + e.getMessage(),
                    "Obnorio Bootstrap - Erreur",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Uses the returned runtime file directly as the executable path. Returns after a fixed
     * two-second wait whether or not the child is still running, and only logs which case
     * occurred.
     */
    private static void launchMainApp(File java21, File launcherJar) throws Exception {
        String javaExe = java21.getAbsolutePath();

        System.out.println("[Bootstrap] Java utilisé : " + javaExe);
        System.out.println("[Bootstrap] Launcher jar : " + launcherJar.getAbsolutePath());
        System.out.println("[Bootstrap] Jar existe : " + launcherJar.exists());

        ProcessBuilder builder = new ProcessBuilder(
                javaExe,
                "-jar",
                launcherJar.getAbsolutePath()
        );
        // Merges stderr into stdout so the single reader drains both streams; an undrained pipe
        // can make the child block once its buffer fills.
        builder.redirectErrorStream(true);

        Process process = builder.start();

        // Lire la sortie du processus en temps réel
        Thread outputReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("[Launcher] " + line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the reader does not keep this JVM alive.
        outputReader.setDaemon(true);
        outputReader.start();

        // Attendre 2 secondes pour voir si le processus reste en vie
        Thread.sleep(2000);

        // exitValue is only called once the process has ended, since it throws
        // IllegalThreadStateException while the child is still running.
        if (!process.isAlive()) {
            int exitCode = process.exitValue();
            System.out.println("[Bootstrap] ATTENTION : le launcher s'est fermé immédiatement (code " + exitCode + ")");
        } else {
            System.out.println("[Bootstrap] Le launcher tourne toujours après 2 secondes, OK.");
        }
    }
}
