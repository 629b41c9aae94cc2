package com.dm.jconsole.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows folders.
 */
public class DirectoryFileFilter extends FileFilter {

	public boolean accept(File f) {
		return f.isDirectory();
	}

	public String getDescription() {
		return Util.res.getString("String.directory");
	}
}
