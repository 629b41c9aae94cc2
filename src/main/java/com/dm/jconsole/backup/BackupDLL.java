/*
 * Static native bindings to the backup library. load must be called with the library file before
 * any method, or the calls throw UnsatisfiedLinkError. Strings go in as byte arrays with explicit
 * lengths, and results come back as int codes or are written into caller-supplied byte buffers or
 * BackupData objects. The callers shown treat a 0 return from dll_bak_refresh as failure and a 1
 * return from dll_bak_get_nth_db_name as success.
 */
package com.dm.jconsole.backup;

public class BackupDLL {
	public static native void dll_backupdata(BackupData nativeData);

	public static native int dll_sys_init(byte[] jniDir, int strlen);

	/**
	 * Writes into the byte buffers it is given. BackupSetTable passes 129-byte buffers (261 for
	 * desc) and trims the decoded text.
	 */
	public static native int dll_bak_info_get(byte[] backPath, int length,
			byte[] dbName, byte[] backName, byte[] desc, BackupData type,
			BackupData bakType, byte[] time, byte[] baseBakName);

	public static native int dll_bak_exec(byte[] dbName, int length,
			byte[] pwd, int pwdLength, byte[] path, int dir_length,
			int backup_type, byte[] backup_name, int backup_name_length);

	public static native void dll_sys_destroy();

	public static native int dll_res_prepare(byte[] path, int length);

	public static native void dll_res_release();

	public static native int dll_res_set_arch_num(int num);

	public static native int dll_res_set_arch_path(int index, byte[] path,
			int length);

	public static native int dll_res_get_file_num();

	/**
	 * The file path comes back in the byte array of the BackupData passed in.
	 */
	public static native int dll_res_get_file_path(int index, BackupData path);

	public static native int dll_res_set_file_path(int index, byte[] path,
			int length);

	public static native int dll_res_exec();

	public static native int dll_bak_dir_get(byte[] dbName, int length,
			BackupData dir);

	public static native int dll_bak_dir_set(byte[] dbName, int length,
			byte[] dir, int dir_length);

	public static native int dll_arch_dir_get(byte[] dbName, int length,
			BackupData dir);

	public static native int dll_arch_dir_set(byte[] dbName, int length,
			String dir);

	public static native int dll_bak_get_num(byte[] dbName, int length);

	/**
	 * Index runs from 0 up to, but not including, dll_bak_get_num for the same database, and the
	 * backup's path is written into path's byte array.
	 */
	public static native int dll_bak_get_by_id(int index, byte[] dbName,
			int dbLength, BackupData path);

	public static native int dll_bak_get_by_name(byte[] dbName, int dbLength,
			byte[] backupSetName, int backupSetLength, BackupData dir);

	public static native int dll_bak_del(byte[] dbName, int dbLength,
			byte[] data, int length);

	public static native int dll_bak_get_db_num();

	public static native int dll_bak_get_nth_db_name(int numth,
			BackupData dbName);

	public static native int dll_bak_db_has_backup(byte[] dbName, int length);

	public static native int dll_bak_refresh();

	public static native int dll_res_set_clear_rlog_flag(int clearMode);

	/**
	 * System.load needs an absolute path to the library file, not a bare library name.
	 */
	public static void load(String libName) {
		System.load(libName);
	}
}
