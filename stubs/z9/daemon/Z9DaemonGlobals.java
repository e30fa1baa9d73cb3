// Stands in for the daemon's Z9DaemonGlobals: the configuration and database handed to every driver.
package z9.daemon;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import z9.db.DbFacade;

public class Z9DaemonGlobals {
    private DaemonConfig daemonConfig = new DaemonConfig();
    private DbFacade dbFacade;
    private Integer devStatePollInterval;

    /** Reads the settings file (a java.util.Properties file, keys as in daemon.properties) and opens the database. */
    public static Z9DaemonGlobals load(Path settingsFile) throws IOException {
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        String dbPath = p.getProperty("db.path");
        if (dbPath == null || dbPath.isBlank()) {
            throw new IllegalArgumentException(settingsFile + ": db.path is not set");
        }

        Z9DaemonGlobals globals = new Z9DaemonGlobals();
        KoreLockDriverConfig driverConfig = globals.daemonConfig.getKoreLockDriverConfig();
        driverConfig.setApiUrl(string(p, "korelock.apiUrl"));
        driverConfig.setApiClientId(string(p, "korelock.apiClientId"));
        driverConfig.setApiClientSecret(string(p, "korelock.apiClientSecret"));
        driverConfig.setUseAuthorizationCode(bool(p, "korelock.useAuthorizationCode"));
        driverConfig.setAllowLocalDoorCreation(bool(p, "korelock.allowLocalDoorCreation"));
        globals.daemonConfig.getWebAppConfig().setPublicUrl(string(p, "webApp.publicUrl"));
        KoreLockCallbackPublisherConfig publisherConfig = globals.daemonConfig.getKoreLockCallbackPublisherConfig();
        publisherConfig.setRun(Boolean.TRUE.equals(bool(p, "korelock.callbackPublisher.run")));
        publisherConfig.setCallbackUrl(string(p, "korelock.callbackPublisher.callbackUrl"));
        String pollInterval = string(p, "korelock.devStatePollInterval");
        globals.devStatePollInterval = pollInterval == null ? null : Integer.valueOf(pollInterval);

        String absDbPath = Paths.get(dbPath.trim()).toAbsolutePath().toString();
        globals.dbFacade = new DbFacade("jdbc:h2:file:" + absDbPath + ";AUTO_SERVER=TRUE");
        return globals;
    }

    private static String string(Properties p, String key) {
        String value = p.getProperty(key);
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static Boolean bool(Properties p, String key) {
        String value = string(p, key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public DaemonConfig getDaemonConfig() {
        return daemonConfig;
    }

    public void setDaemonConfig(DaemonConfig daemonConfig) {
        this.daemonConfig = daemonConfig;
    }

    public DbFacade getDbFacade() {
        return dbFacade;
    }

    public void setDbFacade(DbFacade dbFacade) {
        this.dbFacade = dbFacade;
    }

    /** The korelock.devStatePollInterval setting in ms, or null when it is not set. */
    public Integer getDevStatePollInterval() {
        return devStatePollInterval;
    }

    public void setDevStatePollInterval(Integer devStatePollInterval) {
        this.devStatePollInterval = devStatePollInterval;
    }
}
