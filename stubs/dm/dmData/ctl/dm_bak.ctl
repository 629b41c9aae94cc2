# Stand-in backup catalogue (dm_bak.ctl), kept by the stand-in libdmBack.so: SET, BAKDIR and ARCHDIR lines, fields split by tabs.
