# Stand-in log control file (dm_log.ctl): the server's redo log files.
LOG @DM_HOME@/dm/dmData/DM01.LOG
LOG @DM_HOME@/dm/dmData/DM02.LOG
