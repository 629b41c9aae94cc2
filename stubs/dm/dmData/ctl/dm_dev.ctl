# Stand-in device control file (dm_dev.ctl): the devices the data files lie on.
DEV @DM_HOME@/dm/dmData
