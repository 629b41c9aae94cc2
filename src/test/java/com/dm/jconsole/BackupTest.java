/*
 * Exercises the backup frame under the backup node against the data folder under Gui.DM_HOME. It
 * covers listing sets by database, the backup wizard, the default folder, deleting, restoring a
 * chain of sets and recovering from a set file. showTheBackupNode keeps the catalogue and three
 * data files, selects the local station node and then the backup node, and takes the frame's
 * table, database combo box and actions by reflection. putTheInstallationBack writes those files
 * back and empties the bak folder, so each test starts with no sets. Actions run through Gui.later
 * and their dialogs are picked up with Gui.dialog, while selection changes go through Gui.edt.
 * Tests that need a running server take it from AgentNodeTest.startServer and stop it in finally.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dm.jconsole.backup.BackupDLL;
import com.dm.jconsole.backup.JBackupFrame;
import com.dm.jconsole.backup.RecoveryWizardDlg;
import com.dm.jconsole.backup.SysPath;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackupTest {

	static final File DATA = new File(Gui.DM_HOME, "dm/dmData");

	/**
	 * Catalogue text restored after each test together with the data files; stale set files are
	 * then removed from bak.
	 */
	static final File CATALOGUE = new File(DATA, "ctl/dm_bak.ctl");

	/**
	 * Data files that backup and restore may touch; their text is saved before each test and
	 * written back after it.
	 */
	static final String[] FILES = {"SYSTEM.DBF", "DEMO.DBF", "DEMO01.DBF"};

	JBackupFrame frame;

	JTable table;

	JComboBox databases;

	String savedCatalogue;

	/**
	 * Kept in the same order as FILES, so savedFiles[1] holds DEMO.DBF, which
	 * restoreAppliesTheChainOfBases compares against.
	 */
	String[] savedFiles = new String[FILES.length];

	@Before
	public void showTheBackupNode() throws Exception {
		savedCatalogue = Gui.read(CATALOGUE);
		for (int i = 0; i < FILES.length; i++)
			savedFiles[i] = Gui.read(new File(DATA, FILES[i]));
		Gui.console();
		JConsoleTest.select(LocalStationNode.class);
		JConsoleTest.select(BackupNode.class);
		// Takes the first JBackupFrame found among the split pane's components.
		frame = (JBackupFrame) Gui.components(Gui.console().getSplitPane(), JBackupFrame.class).get(0);
		table = (JTable) Gui.field(frame, "backupSetTable");
		databases = (JComboBox) Gui.field(frame, "backupTypeComboBox");
	}

	@After
	public void putTheInstallationBack() throws Exception {
		Files.write(CATALOGUE.toPath(), savedCatalogue.getBytes("UTF-8"));
		for (int i = 0; i < FILES.length; i++)
			Files.write(new File(DATA, FILES[i]).toPath(), savedFiles[i].getBytes("UTF-8"));
		// Every file in the bak folder is deleted, including the sets the test made there.
		File[] sets = new File(DATA, "bak").listFiles();
		for (int i = 0; i < sets.length; i++)
			sets[i].delete();
	}

	/**
	 * Fetches the action by its field name on the frame; it is run through Gui.later so that any
	 * dialog it opens can then be fetched with Gui.dialog.
	 */
	void run(String action) throws Exception {
		final Action a = (Action) Gui.field(frame, action);
		Gui.later(new Runnable() {
			public void run() {
				a.actionPerformed(null);
			}
		});
	}

	/**
	 * The combo box selection is changed on the event thread through Gui.edt, which is also how
	 * the table is refilled for that database.
	 */
	void choose(final String database) throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				databases.setSelectedItem(database);
			}
		});
	}

	/**
	 * Backs the chosen database up through the wizard, with its proposed name and path; gives the
	 * wizard's name, path and whether incremental was offered.
	 */
	String[] backup(boolean incremental) throws Exception {
		run("backAction");
		JDialog wizard = Gui.dialog();
		// Read before anything is changed: the proposed name, the proposed path, and "true" or
		// "false" for whether the incremental radio is enabled.
		String[] proposed = {((JTextField) Gui.field(wizard, "nameField")).getText(),
				((JTextField) Gui.field(wizard, "pathField")).getText(),
				String.valueOf(((JRadioButton) Gui.field(wizard, "incRadio")).isEnabled())};
		// Full is the selected kind when the wizard opens; incremental is clicked only when the
		// caller asks for it.
		assertTrue(((JRadioButton) Gui.field(wizard, "fullRadio")).isSelected());
		if (incremental)
			((JRadioButton) Gui.field(wizard, "incRadio")).doClick();
		Gui.click(wizard, JConsole.res.getString("Common.OK"));
		JDialog done = Gui.dialog();
		// The dialog's text is the assertion message, so a failed backup shows what the dialog
		// said; its title must be string.bak.success.
		assertEquals(Gui.text(done), JConsole.res.getString("string.bak.success"), done.getTitle());
		Gui.answer(done, JOptionPane.OK_OPTION);
		Thread.sleep(500);
		return proposed;
	}

	/**
	 * Finds the row by set name, which the table holds in column 1.
	 */
	int row(String name) {
		return Gui.row(table, 1, name);
	}

	void selectRow(final String name) throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				table.getSelectionModel().setSelectionInterval(row(name), row(name));
			}
		});
	}

	void write(String file, String text) throws Exception {
		Files.write(new File(DATA, file).toPath(), text.getBytes("UTF-8"));
		Thread.sleep(20);
	}

	@Test
	public void theNodeListsTheDatabasesAndTheirSetsOnlyWithTheServerStopped() throws Exception {
		// The combo box lists exactly two databases, with SYSTEM first and selected.
		assertEquals("SYSTEM", databases.getSelectedItem());
		assertEquals(2, databases.getItemCount());
		assertEquals("DEMO", databases.getItemAt(1));
		// A SYSTEM set shows up only under SYSTEM: DEMO's table is empty, while SYSTEM's has the
		// one row.
		backup(false);
		choose("DEMO");
		assertEquals(0, table.getRowCount());
		choose("SYSTEM");
		assertEquals(1, table.getRowCount());

		// comments after the values, as a server's own dm.ini has them
		String ini = Gui.read(ConfigManagerNodeTest.INI);
		// Comments are appended after the PORT_NUM and CTL_PATH1 values ($1 keeps the matched
		// line); both getCtrlFilePath1 readers must still give the bare ctl folder.
		Files.write(ConfigManagerNodeTest.INI.toPath(), ini.replace("PORT_NUM = 12345", "PORT_NUM = 12345 # its port")
				.replaceFirst("(CTL_PATH1 = .*)", "$1 # control files").getBytes("UTF-8"));
		Process server = AgentNodeTest.startServer();
		try {
			assertEquals(new File(DATA, "ctl").getPath(), SysPath.getCtrlFilePath1());
			assertEquals(new File(DATA, "ctl").getPath(), InstanceNode.getCtrlFilePath1());
			JConsoleTest.select(LocalStationNode.class);
			// Selecting the backup node while the server runs shows error.server.close; once that
			// is answered, the split pane's right side must be empty.
			Gui.later(new Runnable() {
				public void run() {
					Gui.console().getConsoleTree().setSelectionPath(JConsoleTest.pathQuietly(BackupNode.class));
				}
			});
			JDialog close = Gui.dialog();
			assertTrue(Gui.text(close).indexOf(JConsole.res.getString("error.server.close")) >= 0);
			Gui.answer(close, JOptionPane.OK_OPTION);
			Thread.sleep(300);
			assertEquals(0, ((java.awt.Container) Gui.console().getSplitPane().getRightComponent()).getComponentCount());
		} finally {
			AgentNodeTest.stopServer(server);
			Files.write(ConfigManagerNodeTest.INI.toPath(), ini.getBytes("UTF-8"));
		}
	}

	@Test
	public void theWizardProposesNamesChecksItsInputAndBacksUp() throws Exception {
		run("backAction");
		JDialog wizard = Gui.dialog();
		JTextField name = (JTextField) Gui.field(wizard, "nameField");
		final JTextField desc = (JTextField) Gui.field(wizard, "descField");
		// A name made only of spaces counts as blank and draws error.input.bakName.
		Gui.setText(name, "  ");
		Gui.click(wizard, JConsole.res.getString("Common.OK"));
		JDialog blank = Gui.dialog();
		assertTrue(Gui.text(blank).indexOf(JConsole.res.getString("error.input.bakName")) >= 0);
		Gui.answer(blank, JOptionPane.OK_OPTION);
		// A 261-character description, followed by a key release in the field, draws
		// error.input.num; once that is answered, the field is emptied.
		char[] tooLong = new char[261];
		Arrays.fill(tooLong, 'd');
		Gui.setText(desc, new String(tooLong));
		Gui.later(new Runnable() {
			public void run() {
				desc.dispatchEvent(new KeyEvent(desc, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_D, 'd'));
			}
		});
		JDialog longDesc = Gui.dialog();
		assertTrue(Gui.text(longDesc).indexOf(JConsole.res.getString("error.input.num")) >= 0);
		Gui.answer(longDesc, JOptionPane.OK_OPTION);
		Thread.sleep(300);
		assertEquals("", desc.getText());
		Gui.click(wizard, JConsole.res.getString("Common.Cancel"));
		Thread.sleep(300);

		// The first SYSTEM backup is proposed as SYSTEM_BAK01 in DATA/bak, with incremental not
		// offered while SYSTEM has no set.
		String[] first = backup(false);
		assertEquals("SYSTEM_BAK01", first[0]);
		assertEquals(new File(DATA, "bak/SYSTEM_BAK01").getPath(), first[1]);
		assertEquals("false", first[2]);
		int r = row("SYSTEM_BAK01");
		// Columns used here: 0 is the database, 3 is the kind (0 for this full set), 4 is the
		// path, and 5 is the time, in the form yyyy-MM-dd HH:mm:ss.
		assertEquals("SYSTEM", table.getValueAt(r, 0));
		assertEquals(Integer.valueOf(0), table.getValueAt(r, 3));
		assertEquals(first[1], table.getValueAt(r, 4));
		assertTrue(table.getValueAt(r, 5).toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(new File(first[1]).isFile());

		// The second set is numbered 02, is offered and made as incremental (kind 1), and names
		// SYSTEM_BAK01 as its base in column 6.
		String[] second = backup(true);
		assertEquals("SYSTEM_BAK02", second[0]);
		assertEquals("true", second[2]);
		r = row("SYSTEM_BAK02");
		assertEquals(Integer.valueOf(1), table.getValueAt(r, 3));
		assertEquals("SYSTEM_BAK01", table.getValueAt(r, 6));
	}

	@Test
	public void theNextNameSkipsNamesTakenInAnyCase() throws Exception {
		// Two sets are made straight through BackupDLL.dll_bak_exec, each byte array passed with
		// its length, and each call must return 1; one name is lower case.
		byte[] db = "SYSTEM".getBytes();
		String[] names = {"SYSTEM_BAK01", "system_bak02"};
		for (int i = 0; i < names.length; i++) {
			byte[] path = new File(DATA, "bak/" + names[i]).getPath().getBytes();
			assertEquals(1, BackupDLL.dll_bak_exec(db, db.length, names[i].getBytes(), names[i].length(),
					new byte[0], 0, 0, path, path.length));
		}
		run("refreshAction");
		Thread.sleep(300);
		assertEquals(2, table.getRowCount());
		// After a refresh both sets are listed, and the wizard skips 01 and 02 to propose 03, so
		// taken names are compared without regard to case.
		assertEquals("SYSTEM_BAK03", backup(false)[0]);
	}

	@Test
	public void theDefaultFolderIsCheckedKeptAndProposed() throws Exception {
		run("setDefaultDirAction");
		JDialog dlg = Gui.dialog();
		JTextField path = (JTextField) Gui.components(dlg, JTextField.class).get(0);
		// The dialog starts with DATA/bak in its path field.
		assertEquals(new File(DATA, "bak").getPath(), path.getText());
		File chosen = Files.createTempDirectory("bakdir").toFile();
		// Each refused input is paired with the message key it must draw: an empty path, a path
		// containing a space, and a relative path; the dialog stays open after each one.
		String[][] refused = {{"", "Message.SetDefBakDir.1"}, {chosen + "/a b", "Message.SetDefBakDir.4"},
				{"relative/bak", "Message.SetDefBakDir.2"}};
		for (int i = 0; i < refused.length; i++) {
			Gui.setText(path, refused[i][0]);
			Gui.click(dlg, JConsole.res.getString("Common.OK"));
			JDialog message = Gui.dialog();
			assertTrue(Gui.text(message).indexOf(JConsole.res.getString(refused[i][1])) >= 0);
			Gui.answer(message, JOptionPane.OK_OPTION);
		}
		// The chosen folder does not exist yet: OK closes the dialog and creates it, and the next
		// backup is proposed inside it and written there.
		File newFolder = new File(chosen, "sets");
		Gui.setText(path, newFolder.getPath());
		Gui.click(dlg, JConsole.res.getString("Common.OK"));
		Thread.sleep(500);
		assertFalse(dlg.isShowing());
		assertTrue(newFolder.isDirectory());
		assertEquals(new File(newFolder, "SYSTEM_BAK01").getPath(), backup(false)[1]);
		assertTrue(new File(newFolder, "SYSTEM_BAK01").isFile());
	}

	@Test
	public void deleteAsksAndRemovesTheSetsButNotWhileTheServerRuns() throws Exception {
		backup(false);
		backup(false);
		// Both sets are selected; with the server running, the delete is confirmed with option 0
		// and then refused with error.server.close, and both rows stay.
		Gui.edt(new Runnable() {
			public void run() {
				table.getSelectionModel().setSelectionInterval(0, 1);
			}
		});
		Process server = AgentNodeTest.startServer();
		try {
			run("deleteAction");
			Gui.answer(Gui.dialog(), 0);
			JDialog refused = Gui.dialog();
			assertTrue(Gui.text(refused).indexOf(JConsole.res.getString("error.server.close")) >= 0);
			Gui.answer(refused, JOptionPane.OK_OPTION);
			Thread.sleep(300);
			assertEquals(2, table.getRowCount());
		} finally {
			AgentNodeTest.stopServer(server);
		}
		// The first set's path, read from column 4, so the test can check afterwards that the file
		// is removed.
		File first = new File((String) table.getValueAt(0, 4));
		Gui.edt(new Runnable() {
			public void run() {
				table.getSelectionModel().setSelectionInterval(0, 1);
				table.requestFocus();
			}
		});
		// Runs the action that the table's input map binds to the Delete key, which must ask
		// Warning.delete.confirm; option 0 empties the table.
		Gui.later(new Runnable() {
			public void run() {
				table.getActionMap().get(table.getInputMap().get(javax.swing.KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)))
						.actionPerformed(null);
			}
		});
		JDialog confirm = Gui.dialog();
		assertTrue(Gui.text(confirm).indexOf(JConsole.res.getString("Warning.delete.confirm")) >= 0);
		Gui.answer(confirm, 0);
		Thread.sleep(500);
		assertEquals(0, table.getRowCount());
		assertFalse(first.exists());
	}

	@Test
	public void restoreAppliesTheChainOfBases() throws Exception {
		choose("DEMO");
		// Each DEMO01.DBF state is caught by one set: a full set, then two incrementals; both DEMO
		// files are then overwritten before restoring.
		write("DEMO01.DBF", "first state\n");
		backup(false);
		write("DEMO01.DBF", "second state\n");
		backup(true);
		write("DEMO01.DBF", "third state\n");
		backup(true);
		write("DEMO.DBF", "lost\n");
		write("DEMO01.DBF", "lost\n");
		selectRow("DEMO_BAK03");
		run("restoreAction");
		JDialog wizard = Gui.dialog();
		String text = Gui.text(wizard);
		// Restoring DEMO_BAK03 names its base DEMO_BAK02 and the incremental label; getBakList
		// holds three sets, with the full DEMO_BAK01 last at index 2.
		assertTrue(text, text.indexOf("DEMO_BAK03") >= 0 && text.indexOf("DEMO_BAK02") >= 0);
		assertTrue(text, text.indexOf(JConsole.res.getString("button.backup.increase")) >= 0);
		List chain = RecoveryWizardDlg.getBakList();
		assertEquals(3, chain.size());
		assertTrue(chain.get(2).toString().endsWith("DEMO_BAK01"));
		JTable files = (JTable) Gui.field(wizard, "recoveryListTable");
		// Only DEMO01.DBF is listed for recovery.
		assertEquals(1, files.getRowCount());
		assertTrue(files.getValueAt(0, 0).toString().endsWith("DEMO01.DBF"));

		JCheckBox logs = (JCheckBox) Gui.field(wizard, "fullLogCheckBox");
		final JTable arch = (JTable) Gui.field(wizard, "fullRecoveryTable");
		// Ticking full logs fills the archive table with DATA/arch; blanking that cell makes
		// resume refuse with message.archpath.null, and unticking lets the resume go through.
		logs.doClick();
		assertEquals(new File(DATA, "arch").getPath(), arch.getValueAt(0, 0));
		arch.setValueAt("", 0, 0);
		Gui.click(wizard, JConsole.res.getString("string.resume.text"));
		JDialog noArch = Gui.dialog();
		assertTrue(Gui.text(noArch).indexOf(JConsole.res.getString("message.archpath.null")) >= 0);
		Gui.answer(noArch, JOptionPane.OK_OPTION);
		Thread.sleep(300);
		logs.doClick();
		Gui.click(wizard, JConsole.res.getString("string.resume.text"));
		JDialog done = Gui.dialog();
		assertTrue(Gui.text(done).indexOf(JConsole.res.getString("string.resume.success")) >= 0);
		Gui.answer(done, JOptionPane.OK_OPTION);
		Thread.sleep(500);
		// The restore brings back the last incremental state of DEMO01.DBF and the saved text of
		// DEMO.DBF.
		assertEquals("third state\n", Gui.read(new File(DATA, "DEMO01.DBF")));
		assertEquals(savedFiles[1], Gui.read(new File(DATA, "DEMO.DBF")));
	}

	@Test
	public void recoverFromASetFile() throws Exception {
		String setPath = backup(false)[1];
		// Paths and expected message keys are matched by index: an empty path and dm.ini are
		// refused, while the real set file, with null for its message, opens the recovery wizard.
		String[] paths = {"", new File(Gui.DM_HOME, "dm/dmServer/dm.ini").getPath(), setPath};
		String[] messages = {"error.appoint.bak", "error.check.BakPath", null};
		for (int i = 0; i < paths.length; i++) {
			run("recoveryFromSpecialAction");
			JDialog locate = Gui.dialog();
			Gui.setText((JTextField) Gui.components(locate, JTextField.class).get(0), paths[i]);
			Gui.click(locate, JConsole.res.getString("string.next.text"));
			JDialog next = Gui.dialog();
			if (messages[i] != null) {
				assertTrue(Gui.text(next).indexOf(JConsole.res.getString(messages[i])) >= 0);
				Gui.answer(next, JOptionPane.OK_OPTION);
				Gui.click(locate, JConsole.res.getString("Common.Cancel"));
			} else {
				assertTrue(Gui.text(next).indexOf("SYSTEM_BAK01") >= 0);
				final JTable files = (JTable) Gui.field(next, "recoveryListTable");
				assertEquals(1, files.getRowCount());
				// while a recovery runs, Escape in a table cancels nothing
				final java.lang.reflect.Method busy = RecoveryWizardDlg.class.getDeclaredMethod("setBusy", boolean.class);
				busy.setAccessible(true);
				busy.invoke(next, Boolean.TRUE);
				Gui.edt(new Runnable() {
					public void run() {
						files.dispatchEvent(new KeyEvent(files, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
					}
				});
				assertTrue(next.isShowing());
				busy.invoke(next, Boolean.FALSE);
				Gui.click(next, JConsole.res.getString("Common.Cancel"));
			}
			Thread.sleep(300);
		}
	}
}
