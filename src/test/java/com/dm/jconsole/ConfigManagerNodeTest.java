/*
 * Tests the configuration node's table of dm.ini settings: loading, the editor for each setting,
 * save, cancel, defaults, the question about unsaved edits, and copying control files into a new
 * second control folder. selectTheNode copies dm.ini to a temp file and selects the local station
 * node and then this node. putTheFileBack cancels any edit, marks the table saved, copies the file
 * back and selects away. A change is made with edit, which opens the cell editor with a
 * double-click event, and then type. Buttons in buttonPanel are pressed by index: as the tests
 * show, 0 saves, 1 cancels and 2 puts the defaults in. The save button is enabled only while there
 * are unsaved edits.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dm.jconsole.backup.SysPath;
import com.dm.jconsole.util.PropsMaster;
import com.dm.jconsole.util.TableWithCustomEditor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfigManagerNodeTest {

	/**
	 * Also read and rewritten by AgentNodeTest and BackupTest.
	 */
	static final File INI = new File(Gui.DM_HOME, "dm/dmServer/dm.ini");

	ConfigManagerNode node;

	TableWithCustomEditor table;

	JPanel buttons;

	/**
	 * Temp copy of dm.ini taken before each test; it is copied back afterwards and read by tests
	 * that need the original values.
	 */
	File saved;

	@Before
	public void selectTheNode() throws Exception {
		saved = File.createTempFile("dmini", ".ini");
		Gui.copy(INI, saved);
		Gui.console();
		node = (ConfigManagerNode) JConsoleTest.node(ConfigManagerNode.class);
		table = (TableWithCustomEditor) Gui.field(node, "configTable");
		buttons = (JPanel) Gui.field(node, "buttonPanel");
		JConsoleTest.select(LocalStationNode.class);
		JConsoleTest.select(ConfigManagerNode.class);
	}

	@After
	public void putTheFileBack() throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				if (table.isEditing())
					table.getCellEditor().cancelCellEditing();
				// Marking the table saved keeps the selection change below from asking about
				// unsaved edits, as unsavedEditsAskOnLeavingAndOnClosing shows leaving otherwise
				// does.
				table.isEditSaved = true;
			}
		});
		Gui.copy(saved, INI);
		JConsoleTest.select(LocalStationNode.class);
	}

	/**
	 * Looks the row up by setting name, which is in column 0.
	 */
	int row(String name) {
		return Gui.row(table, 0, name);
	}

	/**
	 * Double-clicks the value of the setting; gives the editor component, null when none.
	 */
	Component edit(final String name) throws Exception {
		// A one-element array carries the editor out of the Runnable that runs on the event
		// thread.
		final Component[] editor = new Component[1];
		Gui.edt(new Runnable() {
			public void run() {
				int r = row(name);
				// A press with a click count of 2 at (1,1), passed to editCellAt on the value
				// column, starts editors that need a double-click; path settings give no editor
				// and so null.
				MouseEvent twice = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 2, false);
				table.editCellAt(r, 1, twice);
				editor[0] = table.getEditorComponent();
			}
		});
		return editor[0];
	}

	void type(String text) {
		Gui.type(table, text);
	}

	void press(final int button) throws Exception {
		Gui.edt(new Runnable() {
			public void run() {
				((JButton) buttons.getComponent(button)).doClick();
			}
		});
	}

	@Test
	public void selectingLoadsTheSettingsWithTheirTooltips() throws Exception {
		// Hovering 2 pixels inside PORT_NUM's name cell must show the tooltip from
		// tooltips.dbconfig.14.
		assertEquals("the settings in the stand-in dm.ini", 31, table.getRowCount());
		assertEquals("12345", table.getValueAt(row("PORT_NUM"), 1));
		java.awt.Rectangle cell = table.getCellRect(row("PORT_NUM"), 0, true);
		MouseEvent over = new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, cell.x + 2, cell.y + 2, 0, false);
		assertEquals(JConsole.res.getString("tooltips.dbconfig.14"), table.getToolTipText(over));
	}

	@Test
	public void editorsCheckRangesOfferListsAndLockPaths() throws Exception {
		// 80 is refused with status.invalidinput; the value stays 12345 and save stays disabled.
		edit("PORT_NUM");
		type("80");
		JDialog invalid = Gui.dialog();
		assertTrue(Gui.text(invalid).indexOf(JConsole.res.getString("status.invalidinput")) >= 0);
		Gui.answer(invalid, JOptionPane.OK_OPTION);
		Thread.sleep(300);
		assertEquals("12345", table.getValueAt(row("PORT_NUM"), 1));
		assertFalse(buttons.getComponent(0).isEnabled());

		// The value lists: DDL_AUTO_COMMIT offers 2 choices and PWD_POLICY offers 3; that edit is
		// cancelled before the two path settings are tried.
		assertTrue(edit("DDL_AUTO_COMMIT") instanceof JComboBox);
		assertEquals(2, ((JComboBox) table.getEditorComponent()).getItemCount());
		assertTrue(edit("PWD_POLICY") instanceof JComboBox);
		assertEquals(3, ((JComboBox) table.getEditorComponent()).getItemCount());
		Gui.edt(new Runnable() {
			public void run() {
				table.getCellEditor().cancelCellEditing();
			}
		});
		assertNull(edit("CTL_PATH1"));
		assertNull(edit("TEMP_PATH"));
	}

	@Test
	public void saveWritesTheFileAndKeepsItsOtherLines() throws Exception {
		assertFalse(buttons.getComponent(0).isEnabled());
		edit("PORT_NUM");
		type("12346");
		// Gui.waitForEvents lets the typed value reach the table before the save button is
		// checked.
		Gui.waitForEvents();
		assertTrue(buttons.getComponent(0).isEnabled());
		// Saving disables the button again, keeps the header and comment lines in place, and
		// updates both SysPath's port and InstanceNode's control path from the file.
		press(0);
		assertFalse(buttons.getComponent(0).isEnabled());
		String text = Gui.read(INI);
		assertTrue(text, text.indexOf("PORT_NUM = 12346") >= 0);
		assertTrue(text.startsWith("# Stand-in dm.ini"));
		assertTrue(text.indexOf("# control files\nCTL_PATH1 = ") >= 0);
		assertEquals(12346, SysPath.getServerPort());
		assertEquals(PropsMaster.getProps(saved.getPath(), true).getProperty("CTL_PATH1"), InstanceNode.getCtrlFilePath1());
	}

	@Test
	public void cancelDropsTheEdits() throws Exception {
		edit("MAX_SESSIONS");
		type("55");
		Gui.waitForEvents();
		assertEquals("55", table.getValueAt(row("MAX_SESSIONS"), 1));
		press(1);
		assertEquals("100", table.getValueAt(row("MAX_SESSIONS"), 1));
		assertTrue(table.isEditSaved);
	}

	@Test
	public void defaultPutsTheBuiltInValuesUntilSaved() throws Exception {
		// The file is changed behind the node and the node is reselected so that it reloads;
		// defaults reset the values but leave TEMP_PATH as it is, and the file stays unchanged
		// until a save.
		String changed = Gui.read(saved).replace("MAX_SESSIONS = 100", "MAX_SESSIONS = 50")
				.replace("PORT_NUM = 12345", "PORT_NUM = 2000").replace("TEMP_PATH = ", "TEMP_PATH = /elsewhere");
		Files.write(INI.toPath(), changed.getBytes("UTF-8"));
		JConsoleTest.select(LocalStationNode.class);
		JConsoleTest.select(ConfigManagerNode.class);
		press(2);
		assertEquals("100", table.getValueAt(row("MAX_SESSIONS"), 1));
		assertEquals("12345", table.getValueAt(row("PORT_NUM"), 1));
		assertEquals("2", table.getValueAt(row("DDL_AUTO_COMMIT"), 1));
		assertTrue(table.getValueAt(row("TEMP_PATH"), 1).toString().startsWith("/elsewhere"));
		assertTrue(buttons.getComponent(0).isEnabled());
		assertEquals(changed, Gui.read(INI));
	}

	@Test
	public void unsavedEditsAskOnLeavingAndOnClosing() throws Exception {
		edit("MAX_SESSIONS");
		type("60");
		JConsoleTest.select(LocalStationNode.class);
		// Leaving with an unsaved 60 asks; YES saves it to the file.
		Gui.answer(Gui.dialog(), JOptionPane.YES_OPTION);
		Thread.sleep(300);
		assertTrue(Gui.read(INI).indexOf("MAX_SESSIONS = 60") >= 0);

		JConsoleTest.select(ConfigManagerNode.class);
		edit("MAX_SESSIONS");
		type("70");
		// Every window listener on the console receives windowClosing through Gui.later; answering
		// NO leaves the 70 unsaved, so both the table and the file keep 60.
		Gui.later(new Runnable() {
			public void run() {
				WindowListener[] l = Gui.console().getWindowListeners();
				for (int i = 0; i < l.length; i++)
					l[i].windowClosing(new WindowEvent(Gui.console(), WindowEvent.WINDOW_CLOSING));
			}
		});
		Gui.answer(Gui.dialog(), JOptionPane.NO_OPTION);
		Thread.sleep(300);
		assertEquals("60", table.getValueAt(row("MAX_SESSIONS"), 1));
		assertTrue(Gui.read(INI).indexOf("MAX_SESSIONS = 60") >= 0);
	}

	@Test
	public void aNewSecondControlFolderGetsACopyOfEachControlFile() throws Exception {
		final File dest = Files.createTempDirectory("ctl2").toFile();
		// Editing CTL_PATH2 opens a file chooser; once the folder is chosen and saved, each of the
		// four control files in Ctl_Folder_Path1 must have an identical copy in it.
		edit("CTL_PATH2");
		Gui.choose(Gui.dialog(), dest);
		Thread.sleep(300);
		press(0);
		assertTrue(Gui.read(INI).indexOf("CTL_PATH2 = " + dest.getPath()) >= 0);
		String[] ctl = {"dm_db.ctl", "dm_log.ctl", "dm_dev.ctl", "dm_bak.ctl"};
		for (int i = 0; i < ctl.length; i++)
			assertEquals(ctl[i], Gui.read(new File(InstanceNode.Ctl_Folder_Path1, ctl[i])), Gui.read(new File(dest, ctl[i])));
		// copied once: a later save leaves the new folder's files alone
		Files.write(new File(dest, "dm_db.ctl").toPath(), "kept\n".getBytes("UTF-8"));
		edit("MAX_SESSIONS");
		type("55");
		Gui.waitForEvents();
		press(0);
		assertEquals("kept\n", Gui.read(new File(dest, "dm_db.ctl")));
	}
}
