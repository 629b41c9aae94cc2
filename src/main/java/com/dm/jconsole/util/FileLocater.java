package com.dm.jconsole.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Finds files the console needs and lets the user locate a copy of a missing one.
 */
public class FileLocater {

	public static boolean existFile(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The path when the file is there. Otherwise, after the message (when showMessage and there is
	 * one), the user picks a copy, which is put at path: then path, or null when cancelled or when
	 * the copy failed.
	 */
	public static String locateFilePath(String path, String message, JFrame frame, boolean showMessage) {
		if (existFile(path))
			return path;
		String copy = appointNewPath(path, message, frame, showMessage);
		if (copy == null)
			return null;
		recoveryFile(copy, path);
		return existFile(path) ? path : null;
	}

	/**
	 * The file the user picks in place of path, after the message when showMessage and there is
	 * one; null when cancelled.
	 */
	public static String appointNewPath(String path, String message, JFrame frame, boolean showMessage) {
		if (showMessage && message != null
				&& JOptionPane.showConfirmDialog(frame, message, Util.res.getString("error.file.notFound"),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		JFileChooser chooser = new JFileChooser(new File(path).getParentFile());
		chooser.setDialogTitle(Util.res.getString("String.file.locate") + " " + new File(path).getName());
		if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getAbsolutePath();
	}

	/**
	 * Copies the file from to the path to, making its folder when missing.
	 */
	public static void recoveryFile(String from, String to) {
		try {
			File target = new File(to);
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			try (InputStream in = new FileInputStream(from)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
