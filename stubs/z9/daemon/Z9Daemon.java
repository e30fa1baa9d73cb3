// Stands in for the daemon's start.
package z9.daemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import z9.drivers.korelock.KoreLockDriver;
import z9.om.dev.DoorMode;
import z9.om.dev.actions.DoorModeDevActionParams;
import z9.om.dev.types.DoorModeStaticState;

/**
 * Stands in for the daemon's start: loads the settings, runs the KoreLock driver, starts its controllers, checks its
 * health now and then, and takes door actions typed on standard input, as the daemon's UI would.
 */
public final class Z9Daemon {
    private static final String USAGE = "commands: unlock <doorUnid> | mode <devUnid> unlocked|locked | health | quit";

    private Z9Daemon() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Z9Daemon SETTINGS_FILE");
            System.exit(2);
        }
        Path settingsFile = Paths.get(args[0]);
        configureLogging(settingsFile);
        Logger logger = LoggerFactory.getLogger(Z9Daemon.class);

        Z9DaemonGlobals globals = Z9DaemonGlobals.load(settingsFile);
        Integer devStatePollInterval = globals.getDevStatePollInterval();
        KoreLockDriver driver = devStatePollInterval == null ? new KoreLockDriver() : new KoreLockDriver(devStatePollInterval);
        driver.run(globals, new ThreadGroup("korelock"));
        driver.startControllers();

        Thread healthChecker = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    // Also picks up controller rows added while running.
                    driver.startControllers();
                    driver.healthCheck();
                    logger.info("healthCheck passed");
                } catch (Exception e) {
                    logger.warn("healthCheck failed: " + e);
                }
            }
        }, "health-check");
        healthChecker.setDaemon(true);
        healthChecker.start();

        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("quit")) {
                break;
            }
            try {
                if (words[0].equals("unlock") && words.length == 2) {
                    driver.doorMomentaryUnlock(Integer.parseInt(words[1]));
                    System.out.println("unlock of door " + words[1] + " submitted");
                } else if (words[0].equals("mode") && words.length == 3 && words[2].equals("unlocked")) {
                    driver.doorModeChange(Integer.parseInt(words[1]),
                            new DoorModeDevActionParams(new DoorMode("UNLOCKED", DoorModeStaticState.UNLOCKED)));
                    System.out.println("mode unlocked of dev " + words[1] + " submitted");
                } else if (words[0].equals("mode") && words.length == 3 && words[2].equals("locked")) {
                    driver.doorModeChange(Integer.parseInt(words[1]),
                            new DoorModeDevActionParams(new DoorMode("ACCESS_CONTROLLED", DoorModeStaticState.ACCESS_CONTROLLED)));
                    System.out.println("mode locked of dev " + words[1] + " submitted");
                } else if (words[0].equals("health") && words.length == 1) {
                    driver.healthCheck();
                    System.out.println("healthCheck passed");
                } else {
                    System.out.println(USAGE);
                }
            } catch (Exception e) {
                System.out.println(line.trim() + ": failed: " + e);
            }
        }
        driver.stop();
        System.exit(0);
    }

    /** SLF4J simple logger settings; they must be set before the first logger is made. */
    private static void configureLogging(Path settingsFile) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", p.getProperty("log.level", "info").trim());
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
        // Hibernate logs through SLF4J too; only its errors are of interest here.
        System.setProperty("org.jboss.logging.provider", "slf4j");
        System.setProperty("org.slf4j.simpleLogger.log.org.hibernate", "error");
    }
}
