package com.dm.jconsole.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Reads and writes settings files of "name = value" lines (dm.ini, the core file) or
 * "name=value" lines (the agent's Connect.cfg). Lines starting with '#' are comments.
 */
public class PropsMaster {

	/**
	 * The file's settings, null when it cannot be read.
	 */
	public static Properties getProps(String path, boolean isCoreFile) {
		try {
			Properties props = new Properties();
			List lines = readLines(path);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.get(i);
				int eq = line.indexOf('=');
				if (eq > 0 && !line.trim().startsWith("#"))
					props.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
			return props;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the settings into the file: a setting's line gets its new value, comments and other
	 * lines stay, and settings the file lacks are added at its end.
	 */
	public static void saveProps(Properties props, String path, boolean isCoreFile) throws IOException {
		List lines = new File(path).exists() ? readLines(path) : new ArrayList();
		Properties left = (Properties) props.clone();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			int eq = line.indexOf('=');
			if (eq <= 0 || line.trim().startsWith("#"))
				continue;
			String key = line.substring(0, eq).trim();
			if (left.containsKey(key)) {
				String value = line.substring(eq + 1);
				String space = value.startsWith(" ") ? " " : "";
				lines.set(i, line.substring(0, eq + 1) + space + left.getProperty(key));
				left.remove(key);
			}
		}
		String separator = isCoreFile ? " = " : "=";
		for (Iterator it = left.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			lines.add(key + separator + left.getProperty(key));
		}
		PrintWriter out = new PrintWriter(new FileWriter(path));
		for (int i = 0; i < lines.size(); i++)
			out.println(lines.get(i));
		out.close();
	}

	private static List readLines(String path) throws IOException {
		List lines = new ArrayList();
		BufferedReader in = new BufferedReader(new FileReader(path));
		for (String line; (line = in.readLine()) != null;)
			lines.add(line);
		in.close();
		return lines;
	}
}
