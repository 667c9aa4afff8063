/*
 * Stand-in for Updater.jar, the separate program an update package carries, which cannot be had here:
 * PreUpdater copies it out of the unpacked package and starts it as
 *   java -jar Updater.jar ./broker.sh|net SERVICE_NAME UNPACKED_FOLDER
 * with its output appended to logs/updater.log. The real one stops the broker's service, copies the
 * new version in and starts the service again; this stand-in only records how it was called: one
 * line on standard output (so in logs/updater.log) with its arguments and working folder. JDK only.
 *
 * An update package made for a run holds it as Updater.jar, built with javac and jar:
 *   javac -d classes stubs/updater/Updater.java && jar cfe Updater.jar Updater -C classes .
 */

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;

public class Updater {

    public static void main(String[] args) {
        System.out.println(LocalDateTime.now() + " Updater stand-in called with " + Arrays.toString(args)
                + " in " + Paths.get("").toAbsolutePath());
    }
}
