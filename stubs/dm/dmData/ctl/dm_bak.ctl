# Stand-in backup catalogue (dm_bak.ctl), kept by the stand-in libdmBack.so: SET and BAKDIR lines, fields split by tabs.
