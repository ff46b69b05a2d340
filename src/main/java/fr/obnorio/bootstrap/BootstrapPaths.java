/*
 * Finds the per-user data folder for the current operating system and builds its runtime and
 * launcher subfolders, creating each one on every call.
 */
package fr.obnorio.bootstrap;

import java.io.File;

public class BootstrapPaths {

    private static final String ROOT_FOLDER_NAME = ".Obnorio Launcher";

    public static File getRootFolder() {
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");

        File root;

        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            // On Windows the folder goes under APPDATA, or under the home directory if that
            // variable is unset.
            root = new File(appData != null ? appData : userHome, ROOT_FOLDER_NAME);
        } else if (os.contains("mac")) {
            root = new File(userHome, "Library/Application Support/" + ROOT_FOLDER_NAME);
        } else {
            root = new File(userHome, ROOT_FOLDER_NAME);
        }

        if (!root.exists()) {
            root.mkdirs();
        }

        return root;
    }

    public static File getJava21Dir() {
        File dir = new File(getRootFolder(), "runtime/java21");
        // A failed mkdirs is not reported, so callers may get a File that does not exist.
        dir.mkdirs();
        return dir;
    }

    public static File getLauncherDir() {
        File dir = new File(getRootFolder(), "launcher");
        dir.mkdirs();
        return dir;
    }
}
