-- Stands in for the daemon's UI: a sched (Monday to Friday 08:00-18:00), a door privilege on the imported door
-- 'Front door' during that sched, and a credential with PIN 1234 that holds the privilege.
INSERT INTO SCHED (NAME, MULTILEVEL, VERSION) VALUES ('Office hours', FALSE, 0);
INSERT INTO SCHED_INTERVALS (SCHED_UNID, DAYS, START, STOP, LEVEL, HOLTYPES)
  VALUES ((SELECT UNID FROM SCHED WHERE NAME = 'Office hours'), 31, '08:00', '18:00', 0, 0);
INSERT INTO PRIV (PRIVCLASS, NAME, PRIVTYPE, VERSION, SCHED_UNID)
  VALUES ('DoorAccessPriv', 'Front door in office hours', 'DOOR', 0, (SELECT UNID FROM SCHED WHERE NAME = 'Office hours'));
INSERT INTO PRIV_DEV (DOORACCESSPRIV_UNID, DOORS_UNID)
  VALUES ((SELECT UNID FROM PRIV WHERE NAME = 'Front door in office hours'), (SELECT UNID FROM DEV WHERE NAME = 'Front door'));
INSERT INTO CRED (NAME, PIN, VERSION) VALUES ('Alice', '1234', 0);
INSERT INTO CRED_PRIV (CREDS_UNID, PRIVS_UNID)
  VALUES ((SELECT UNID FROM CRED WHERE NAME = 'Alice'), (SELECT UNID FROM PRIV WHERE NAME = 'Front door in office hours'));
