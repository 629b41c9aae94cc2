package com.dm.jconsole.util;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs a command, one argument an element, in a folder, its output going to the console's own.
 */
public class CmdExecuter {

	/**
	 * input, when not null, is written to the command's standard input as one line. When wait,
	 * waits for the command: Util.SUC_RUN_VALID_ETC when it ends with 0, else
	 * Util.FAIL_STOP_INVALID_ETC. Without wait, Util.SUC_RUN_VALID_ETC once it started.
	 * Util.EXCEPTION_ERROR_ETC when it cannot start.
	 */
	public static int execCmd(String[] cmd, String input, boolean wait, File dir) {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).inheritIO();
			if (input != null)
				pb.redirectInput(ProcessBuilder.Redirect.PIPE);
			Process p = pb.start();
			if (input != null) {
				Writer in = new OutputStreamWriter(p.getOutputStream());
				in.write(input + "\n");
				in.close();
			}
			if (wait && p.waitFor() != 0)
				return Util.FAIL_STOP_INVALID_ETC;
			return Util.SUC_RUN_VALID_ETC;
		} catch (Exception e) {
			e.printStackTrace();
			return Util.EXCEPTION_ERROR_ETC;
		}
	}
}
