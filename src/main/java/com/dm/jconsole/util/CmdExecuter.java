package com.dm.jconsole.util;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Runs a command line in a folder, its output going to the console's own.
 */
public class CmdExecuter {

	/**
	 * When wait, waits for the command: Util.SUC_RUN_VALID_ETC when it ends with 0, else
	 * Util.FAIL_STOP_INVALID_ETC. Without wait, Util.SUC_RUN_VALID_ETC once it started.
	 * Util.EXCEPTION_ERROR_ETC when it cannot start.
	 */
	public static int execCmd(String cmd, boolean wait, File dir) {
		StringTokenizer st = new StringTokenizer(cmd);
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++)
			args[i] = st.nextToken();
		try {
			Process p = new ProcessBuilder(args).directory(dir).inheritIO().start();
			if (wait && p.waitFor() != 0)
				return Util.FAIL_STOP_INVALID_ETC;
			return Util.SUC_RUN_VALID_ETC;
		} catch (Exception e) {
			e.printStackTrace();
			return Util.EXCEPTION_ERROR_ETC;
		}
	}
}
