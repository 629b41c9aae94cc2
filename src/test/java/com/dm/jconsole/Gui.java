package com.dm.jconsole;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helpers: the console started once a test JVM, dialogs found and answered, files kept.
 */
public class Gui {

	public static final String DM_HOME = System.getenv("DM_HOME");

	/**
	 * The console as JConsole.main builds it, started once for all tests of the JVM.
	 */
	public static synchronized JConsoleFrame console() {
		if (JConsole.cf == null) {
			JConsole.main(new String[0]);
			try {
				waitForEvents();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return JConsole.cf;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/**
	 * Waits until the event thread has handled the events queued so far.
	 */
	public static void waitForEvents() throws Exception {
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Sets the field's text on the event thread, as typing does.
	 */
	public static void setText(final JTextComponent field, final String text) throws Exception {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	/**
	 * The next showing dialog, waiting up to 20 seconds; its window is marked so that it is found
	 * once.
	 */
	public static JDialog dialog() throws Exception {
		for (int i = 0; i < 400; i++) {
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length; j++) {
				if (windows[j] instanceof JDialog && windows[j].isShowing()
						&& ((JDialog) windows[j]).getRootPane().getClientProperty("seen") == null) {
					((JDialog) windows[j]).getRootPane().putClientProperty("seen", Boolean.TRUE);
					Thread.sleep(200);
					return (JDialog) windows[j];
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}

	/**
	 * Every text the dialog shows: its title, the option pane's message, labels and text fields.
	 */
	public static String text(Container c) {
		StringBuffer s = new StringBuffer(c instanceof JDialog ? ((JDialog) c).getTitle() + "\n" : "");
		List all = components(c, Component.class);
		for (int i = 0; i < all.size(); i++) {
			Object o = all.get(i);
			if (o instanceof JOptionPane && ((JOptionPane) o).getMessage() instanceof String)
				s.append(((JOptionPane) o).getMessage()).append('\n');
			else if (o instanceof JLabel)
				s.append(((JLabel) o).getText()).append('\n');
			else if (o instanceof JTextComponent)
				s.append(((JTextComponent) o).getText()).append('\n');
			else if (o instanceof java.awt.Label)
				s.append(((java.awt.Label) o).getText()).append('\n');
		}
		return s.toString();
	}

	/**
	 * Closes an option pane dialog with the option: the index of its own options, or a
	 * JOptionPane value such as OK_OPTION.
	 */
	public static void answer(JDialog d, final int option) throws Exception {
		final JOptionPane pane = (JOptionPane) components(d, JOptionPane.class).get(0);
		edt(new Runnable() {
			public void run() {
				Object[] options = pane.getOptions();
				pane.setValue(options != null ? options[option] : Integer.valueOf(option));
			}
		});
	}

	/**
	 * Answers a dialog holding a file chooser: picks the file, or cancels when it is null.
	 */
	public static void choose(JDialog d, final File file) throws Exception {
		final JFileChooser chooser = (JFileChooser) components(d, JFileChooser.class).get(0);
		edt(new Runnable() {
			public void run() {
				if (file == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			}
		});
	}

	/**
	 * Clicks the dialog's button with this text.
	 */
	public static void click(Container c, final String text) throws Exception {
		List buttons = components(c, AbstractButton.class);
		for (int i = 0; i < buttons.size(); i++) {
			final AbstractButton b = (AbstractButton) buttons.get(i);
			if (text.equals(b.getText())) {
				later(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * The row whose column holds the name, -1 when none.
	 */
	public static int row(JTable table, int column, String name) {
		for (int i = 0; i < table.getRowCount(); i++)
			if (table.getValueAt(i, column).equals(name))
				return i;
		return -1;
	}

	/**
	 * Types the text into the table's open editor and ends the edit as leaving the cell does.
	 */
	public static void type(final JTable table, final String text) {
		later(new Runnable() {
			public void run() {
				((JTextComponent) table.getEditorComponent()).setText(text);
				table.getCellEditor().stopCellEditing();
			}
		});
	}

	public static List components(Container c, Class type) {
		List found = new ArrayList();
		if (type.isInstance(c))
			found.add(c);
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Container)
				found.addAll(components((Container) children[i], type));
			else if (type.isInstance(children[i]))
				found.add(children[i]);
		}
		return found;
	}

	public static Object field(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	public static void copy(File from, File to) throws Exception {
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
