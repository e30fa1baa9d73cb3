-- Stands in for the daemon's UI: adds a KoreLock controller (one KoreLock cloud account) that authenticates with the
-- client id and secret of the settings file (CLIENT_ID_SECRET with no username/password of its own).
INSERT INTO DEV (DEVCLASS, NAME, DEVTYPE, DEVPLATFORM, DEVMOD, ENABLED, DISABLEENCRYPTION, AUTHENTICATIONTYPE, VERSION)
  VALUES ('Controller', 'KoreLock cloud', 'IO_CONTROLLER', 'KORELOCK', 'IO_CONTROLLER_KORELOCK_API', TRUE, FALSE, 'CLIENT_ID_SECRET', 0);
