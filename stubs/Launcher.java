// Stand-in for the Obnorio launcher that the bootstrap downloads and starts: it prints its version
// and the Java it runs on, stays alive past the bootstrap's 2 s check, and exits.
import java.util.Scanner;

public class Launcher {

    public static void main(String[] args) throws Exception {
        String version = new Scanner(Launcher.class.getResourceAsStream("/version.txt"), "UTF-8").nextLine();
        System.out.println("Launcher " + version + " sur Java " + System.getProperty("java.version"));
        Thread.sleep(4000);
    }
}
