# Stand-in database control file (dm_db.ctl): one line a data file, the database name, a space, the file's path.
SYSTEM @DM_HOME@/dm/dmData/SYSTEM.DBF
ROLL @DM_HOME@/dm/dmData/ROLL.DBF
TMPDB000 @DM_HOME@/dm/dmData/TMPDB000.DBF
TMPDB001 @DM_HOME@/dm/dmData/TMPDB001.DBF
DEMO @DM_HOME@/dm/dmData/DEMO.DBF
DEMO @DM_HOME@/dm/dmData/DEMO01.DBF
