/*
 * Drives the console's agent settings node and agent log node through their dialogs. Before each
 * test the agent settings file and the log are read into strings, the console is opened and a
 * different node is selected. After each test any open editor is dropped, the table is marked
 * saved, the files are written back and the node is told setNodeStatus(0). Steps that open dialogs
 * are handed to Gui.later and the dialogs are then answered through Gui, with sleeps before the
 * checks that follow.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dm.jconsole.util.ConfigTableModel;
import com.dm.jconsole.util.PropsMaster;
import com.dm.jconsole.util.TableWithCustomEditor;
import com.dm.util.DmUtil;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgentConfigNodeTest {

	static final File CFG = new File(AgentNode.Connection_File_Path);

	static final File LOG = new File(AgentNode.log_file_path);

	AgentConfigNode node;

	TableWithCustomEditor table;

	String savedCfg;

	String savedLog;

	/**
	 * Kept before any test changes them, so putThemBack can restore both even when a test fails
	 * partway.
	 */
	@Before
	public void keepTheFiles() throws Exception {
		savedCfg = Gui.read(CFG);
		savedLog = Gui.read(LOG);
		Gui.console();
		node = (AgentConfigNode) JConsoleTest.node(AgentConfigNode.class);
		table = (TableWithCustomEditor) Gui.field(node, "configTable");
		// The frame ignores a selection of the node already selected, so starting elsewhere makes
		// each test's select of AgentConfigNode reach setNodeStatus(1).
		JConsoleTest.select(LocalStationNode.class);
	}

	@After
	public void putThemBack() throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				if (table.isEditing())
					table.removeEditor();
				// Marked saved so that leaving the node below asks nothing, unlike the unsaved
				// leave in saveCancelAndLeaving.
				table.isEditSaved = true;
			}
		});
		JConsoleTest.select(LocalStationNode.class);
		Files.write(CFG.toPath(), savedCfg.getBytes("UTF-8"));
		Files.write(LOG.toPath(), savedLog.getBytes("UTF-8"));
		node.setNodeStatus(0);
	}

	int row(String name) {
		return Gui.row(table, 0, name);
	}

	void edit(final String name) {
		Gui.later(new Runnable() {
			public void run() {
				// Column 1 holds the values and row looks the name up in column 0; the event is a
				// press at (1,1) with a click count of 2.
				table.editCellAt(row(name), 1, new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false));
			}
		});
	}

	void type(String text) {
		Gui.type(table, text);
	}

	/**
	 * Answers the change-password dialog, then gives the dialog that follows, if any shows.
	 */
	void changePassword(String old, String new1, String new2) throws Exception {
		edit("email_password");
		JDialog d = Gui.dialog();
		assertTrue(Gui.text(d).indexOf(JConsole.res.getString("other.inputoldpassword")) >= 0);
		// The dialog's three password fields, in order: old password, new password, new password
		// repeated.
		java.util.List fields = Gui.components(d, JPasswordField.class);
		Gui.setText((JPasswordField) fields.get(0), old);
		Gui.setText((JPasswordField) fields.get(1), new1);
		Gui.setText((JPasswordField) fields.get(2), new2);
		Gui.answer(d, JOptionPane.OK_OPTION);
	}

	void save() throws Exception {
		Gui.later(new Runnable() {
			public void run() {
				node.confirmEditAction.actionPerformed(null);
			}
		});
		// Every save ends with the restart notice, which must be answered before the file is
		// checked.
		JDialog restart = Gui.dialog();
		assertTrue(Gui.text(restart).indexOf(JConsole.res.getString("message.need.restart")) >= 0);
		Gui.answer(restart, JOptionPane.OK_OPTION);
		Thread.sleep(300);
	}

	@Test
	public void selectingShowsTheEightSettingsOrOffersToCreateThem() throws Exception {
		JConsoleTest.select(AgentConfigNode.class);
		assertEquals(8, table.getRowCount());
		assertEquals("9527", table.getValueAt(row("agent_port"), 1));
		// The password never shows; its cell holds the mask.
		assertEquals("******", table.getValueAt(row("email_password"), 1));

		JConsoleTest.select(LocalStationNode.class);
		CFG.delete();
		Gui.later(new Runnable() {
			public void run() {
				node.setNodeStatus(1);
			}
		});
		// Answer 1 declines creating the missing file, so it stays missing; answer 0 below creates
		// it with every CONFIGS name set to an empty value.
		Gui.answer(Gui.dialog(), 1);
		Thread.sleep(300);
		assertFalse(CFG.exists());
		Gui.later(new Runnable() {
			public void run() {
				node.setNodeStatus(1);
			}
		});
		Gui.answer(Gui.dialog(), 0);
		Thread.sleep(300);
		Properties created = PropsMaster.getProps(CFG.getPath(), false);
		assertEquals(AgentConfigNode.CONFIGS.length, created.size());
		for (int i = 0; i < AgentConfigNode.CONFIGS.length; i++)
			assertEquals("", created.getProperty(AgentConfigNode.CONFIGS[i]));
		assertEquals(8, table.getRowCount());
	}

	@Test
	public void thePortIsCheckedAndOtherSettingsArePlainText() throws Exception {
		JConsoleTest.select(AgentConfigNode.class);
		String before = (String) table.getValueAt(row("agent_port"), 1);
		edit("agent_port");
		// 99999 is above the 65535 allowed for agent_port, so the input is refused and the old
		// value stays.
		type("99999");
		JDialog invalid = Gui.dialog();
		assertTrue(Gui.text(invalid).indexOf(JConsole.res.getString("status.invalidinput")) >= 0);
		Gui.answer(invalid, JOptionPane.OK_OPTION);
		Thread.sleep(300);
		assertEquals(before, table.getValueAt(row("agent_port"), 1));
		edit("email_showname");
		type("Night agent");
		Thread.sleep(300);
		assertEquals("Night agent", table.getValueAt(row("email_showname"), 1));
		// A plain text edit shows in the table at once but stays unsaved until confirmed.
		assertFalse(table.isEditSaved);
	}

	@Test
	public void passwordChangeNeedsTheOldOneAndTwoEqualNewOnes() throws Exception {
		JConsoleTest.select(AgentConfigNode.class);
		// A wrong old password, two differing new ones, and the new one "short"; each is refused,
		// leaves pass[0] as it was and closes the editor.
		String[][] wrong = {{"nope", "newpass1", "newpass1"}, {"mailpass1", "newpass1", "newpass2"},
				{"mailpass1", "short", "short"}};
		for (int i = 0; i < wrong.length; i++) {
			changePassword(wrong[i][0], wrong[i][1], wrong[i][2]);
			JDialog invalid = Gui.dialog();
			assertTrue(Gui.text(invalid).indexOf(JConsole.res.getString("status.invalidinput")) >= 0);
			Gui.answer(invalid, JOptionPane.OK_OPTION);
			Thread.sleep(300);
			assertEquals("mailpass1", ConfigTableModel.pass[0]);
			assertFalse("the cell can be edited again", table.isEditing());
		}
		changePassword("mailpass1", "newpass1", "newpass1");
		Thread.sleep(500);
		assertEquals("******", table.getValueAt(row("email_password"), 1));
		save();
		String stored = PropsMaster.getProps(CFG.getPath(), false).getProperty("email_password");
		// The file holds the password encrypted; only decryptPassword gives it back.
		assertFalse(stored.indexOf("newpass1") >= 0);
		assertEquals("newpass1", DmUtil.decryptPassword(stored));
		// Telling the node setNodeStatus(0) again brings the saved password back into pass[0].
		node.setNodeStatus(0);
		assertEquals("newpass1", ConfigTableModel.pass[0]);
	}

	@Test
	public void saveCancelAndLeaving() throws Exception {
		JConsoleTest.select(AgentConfigNode.class);
		edit("email_smtp");
		type("smtp.example");
		save();
		assertEquals("smtp.example", PropsMaster.getProps(CFG.getPath(), false).getProperty("email_smtp"));
		// Saving rewrites only the setting's line, so the file's leading comment line stays first.
		assertTrue(Gui.read(CFG).startsWith("# Stand-in agent settings"));

		edit("email_smtp");
		type("other");
		Thread.sleep(300);
		// Cancelling drops the unsaved value and shows the saved one again.
		Gui.edt(new Runnable() {
			public void run() {
				try {
					((javax.swing.Action) Gui.field(node, "cancelEditAction")).actionPerformed(null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("smtp.example", table.getValueAt(row("email_smtp"), 1));

		edit("email_smtp");
		type("third");
		JConsoleTest.select(LocalStationNode.class);
		JDialog ask = Gui.dialog();
		// Leaving with an unsaved edit asks whether to save; YES saves, so the restart notice
		// follows.
		Gui.answer(ask, JOptionPane.YES_OPTION);
		JDialog restart = Gui.dialog();
		Gui.answer(restart, JOptionPane.OK_OPTION);
		Thread.sleep(300);
		assertEquals("third", PropsMaster.getProps(CFG.getPath(), false).getProperty("email_smtp"));

		// a file that cannot be written: the failure shows and the edit stays unsaved
		JConsoleTest.select(AgentConfigNode.class);
		edit("email_smtp");
		type("fourth");
		CFG.delete();
		// A folder at the file's path makes the write fail.
		CFG.mkdir();
		try {
			save();
			JDialog failed = Gui.dialog();
			assertTrue(Gui.text(failed).indexOf(JConsole.res.getString("error.save.agentConfig")) >= 0);
			Gui.answer(failed, JOptionPane.OK_OPTION);
			Thread.sleep(300);
			assertFalse(table.isEditSaved);
		} finally {
			CFG.delete();
		}
	}

	@Test
	public void theLogShowsRefreshesAndClears() throws Exception {
		AgentLogNode log = (AgentLogNode) JConsoleTest.node(AgentLogNode.class);
		final JTextArea area = (JTextArea) Gui.field(log, "logTextArea");
		JConsoleTest.select(AgentLogNode.class);
		// The area shows the log with each line ending turned into "\r\n".
		assertEquals(savedLog.replace("\n", "\r\n"), area.getText());
		Files.write(LOG.toPath(), "line one\nline two\n".getBytes());
		JPanel buttons = (JPanel) Gui.field(log, "buttonPanel");
		Gui.click(buttons, JConsole.res.getString("String.refresh.text"));
		Thread.sleep(300);
		assertEquals("line one\r\nline two\r\n", area.getText());
		Gui.click(buttons, JConsole.res.getString("String.file.clear"));
		Thread.sleep(300);
		assertEquals("", area.getText());
		// Clearing empties the file as well as the area.
		assertEquals(0, LOG.length());
	}

	@Test
	public void aMissingLogIsCreatedLocatedOrLeft() throws Exception {
		final AgentLogNode log = (AgentLogNode) JConsoleTest.node(AgentLogNode.class);
		final JTextArea area = (JTextArea) Gui.field(log, "logTextArea");
		Runnable refresh = new Runnable() {
			public void run() {
				log.setNodeStatus(1);
			}
		};
		LOG.delete();
		Gui.later(refresh);
		// For a missing log, 2 leaves it missing, 1 lets the user pick a copy that is put in its
		// place, and 0 creates an empty log.
		Gui.answer(Gui.dialog(), 2);
		Thread.sleep(300);
		assertFalse(LOG.exists());

		File copy = File.createTempFile("old", ".log");
		Files.write(copy.toPath(), "kept line\n".getBytes());
		Gui.later(refresh);
		Gui.answer(Gui.dialog(), 1);
		Gui.choose(Gui.dialog(), copy);
		Thread.sleep(500);
		assertEquals("kept line\n", Gui.read(LOG));
		assertEquals("kept line\r\n", area.getText());

		LOG.delete();
		Gui.later(refresh);
		Gui.answer(Gui.dialog(), 0);
		Thread.sleep(300);
		assertTrue(LOG.exists());
		assertEquals(0, LOG.length());
	}
}
