/*
 * Checks the console's tree, menus, toolbar, dialogs and start-up launcher. In-process tests share
 * the one frame that Gui.console starts, so the tree selection one test leaves is where the next
 * begins. path, node and select find nodes by the class of their user object. Runs with other
 * arguments or homes go through ConsoleRunner.run, whose result is read as the exit code, then the
 * output text. startClass launches StartClass from a copied install folder and finds with pgrep
 * the console it leaves running.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dm.ui.DmDefaultConsoleNode;

import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class JConsoleTest {

	/**
	 * The tree path to the console node of this class, found from the root.
	 */
	static TreePath path(Class nodeClass) throws Exception {
		// Only rows of expanded branches are counted, so the node must be visible. The first row
		// whose user object is an instance of the class wins, and each row's last component must
		// be a DefaultMutableTreeNode.
		JTree tree = Gui.console().getConsoleTree();
		for (int i = 0; i < tree.getRowCount(); i++) {
			TreePath p = tree.getPathForRow(i);
			if (nodeClass.isInstance(((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject()))
				return p;
		}
		throw new AssertionError("no node " + nodeClass);
	}

	static TreePath pathQuietly(Class nodeClass) {
		try {
			return path(nodeClass);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static DmDefaultConsoleNode node(Class nodeClass) throws Exception {
		return (DmDefaultConsoleNode) ((DefaultMutableTreeNode) path(nodeClass).getLastPathComponent()).getUserObject();
	}

	/**
	 * Selects the node in the tree as a click does, from outside the event thread.
	 */
	static void select(final Class nodeClass) throws Exception {
		// The path is found on the calling thread. The selection is posted with invokeLater, and
		// waitForEvents then queues an empty task behind it, so select returns after the selection
		// listeners have run. If the selection opens a modal dialog, that dialog's event loop
		// still runs the empty task, so select returns while the dialog is showing instead of
		// blocking.
		final TreePath p = path(nodeClass);
		Gui.later(new Runnable() {
			public void run() {
				Gui.console().getConsoleTree().setSelectionPath(p);
			}
		});
		Gui.waitForEvents();
	}

	@Test
	public void startShowsTheTreeTheMenusAndTheToolbar() throws Exception {
		JConsoleFrame cf = Gui.console();
		assertTrue(cf.isShowing());
		assertEquals(JConsole.res.getString("app.title"), cf.getTitle());
		// With no arguments, as Gui.console starts it, the root's first child is the local station
		// with the config manager, the agent with its config and log nodes, and the backup node,
		// in that order.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) cf.getConsoleTree().getModel().getRoot();
		DefaultMutableTreeNode local = (DefaultMutableTreeNode) root.getChildAt(0);
		assertTrue(local.getUserObject() instanceof LocalStationNode);
		assertEquals(3, local.getChildCount());
		assertTrue(((DefaultMutableTreeNode) local.getChildAt(0)).getUserObject() instanceof ConfigManagerNode);
		DefaultMutableTreeNode agent = (DefaultMutableTreeNode) local.getChildAt(1);
		assertTrue(agent.getUserObject() instanceof AgentNode);
		assertTrue(((DefaultMutableTreeNode) agent.getChildAt(0)).getUserObject() instanceof AgentConfigNode);
		assertTrue(((DefaultMutableTreeNode) agent.getChildAt(1)).getUserObject() instanceof AgentLogNode);
		assertTrue(((DefaultMutableTreeNode) local.getChildAt(2)).getUserObject() instanceof BackupNode);

		JMenuBar mb = cf.getMainMenuBar();
		assertEquals(2, mb.getMenuCount());
		assertEquals(JConsole.res.getString("menu.system"), mb.getMenu(0).getText());
		assertSame(JConsoleFrame.exitMenuItem, mb.getMenu(0).getItem(0));
		JMenu help = mb.getMenu(1);
		assertEquals(JConsole.res.getString("menu.help"), help.getText());
		assertEquals(JConsole.res.getString("action.help.text"), help.getItem(0).getText());
		assertSame(JConsoleFrame.aboutMenuItem, help.getItem(1));
		assertEquals(2, cf.getMainToolBar().getComponentCount());
		assertSame(JConsoleFrame.exitBtn, cf.getMainToolBar().getComponent(0));
		assertEquals(JConsole.res.getString("action.help.tooltips"),
				((JButton) cf.getMainToolBar().getComponent(1)).getToolTipText());
	}

	/**
	 * Runs StartClass in the folder, as from the console's own; gives its output, the console's
	 * process id (null when none runs) and StartClass's exit code.
	 */
	static Object[] startClass(File home) throws Exception {
		// The child runs with the home folder as its working directory and a relative jar path.
		// Its error output joins its standard output, so both are read from one stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "JConsole.jar",
				"com.dm.jconsole.StartClass").directory(home).redirectErrorStream(true).start();
		// the console writes to the same output, so its end is not waited for
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer out = new StringBuffer();
		// The line starting with the marker ends the reading and is not kept; without that line,
		// reading stops only at the end of the stream.
		for (String line; (line = in.readLine()) != null && !line.startsWith("class of process is:");)
			out.append(line).append('\n');
		int exit = p.waitFor();
		// the console goes on running after StartClass ends
		Thread.sleep(4000);
		// pgrep -f matches whole command lines, so only a console started from this folder's jar
		// is found. The first output line is its process id, or null when nothing matches. The
		// result is {output, pid or null, exit code as Integer}.
		Process pgrep = new ProcessBuilder("pgrep", "-f", new File(home, "JConsole.jar").getAbsolutePath() + " com.dm.jconsole.JConsole").start();
		return new Object[] {out.toString(), new BufferedReader(new InputStreamReader(pgrep.getInputStream())).readLine(), Integer.valueOf(exit)};
	}

	@Test
	public void startClassRunsTheConsoleWithTheDocFolderOnItsClassPath() throws Exception {
		// a folder whose path has a space, with the console's jar and doc/
		File installed = new File(Gui.DM_HOME, "dm/dmTools/JConsole");
		File home = new File(Files.createTempDirectory("dm home").toFile(), "JConsole");
		File doc = new File(home, "doc");
		doc.mkdirs();
		Gui.copy(new File(installed, "JConsole.jar"), new File(home, "JConsole.jar"));
		File[] jars = new File(installed, "doc").listFiles();
		for (int i = 0; i < jars.length; i++)
			Gui.copy(jars[i], new File(doc, jars[i].getName()));
		String jar = new File(home, "JConsole.jar").getAbsolutePath();
		Object[] r = startClass(home);
		try {
			// The literal 0 is boxed, so assertEquals(Object, Object) compares it with the Integer
			// exit code.
			assertEquals(0, r[2]);
			assertTrue(r[0].toString(), r[0].toString().indexOf("lib folder exists:true") >= 0);
			// The output must name each copied doc jar by its absolute path. The class path must
			// end with this jar after a colon, right before the main class.
			assertTrue(r[0].toString(), r[0].toString().indexOf(doc.getAbsolutePath() + "/DmJdbcDriver.jar") >= 0);
			assertTrue(r[0].toString(), r[0].toString().indexOf(doc.getAbsolutePath() + "/javahelp-2.0.05.jar") >= 0);
			assertTrue(r[0].toString(), r[0].toString().indexOf(":" + jar + " com.dm.jconsole.JConsole") >= 0);
			assertTrue("console running", r[1] != null);
		} finally {
			// The console is killed even when an assertion fails, so no console started here
			// outlives the test.
			if (r[1] != null)
				new ProcessBuilder("kill", r[1].toString()).start().waitFor();
		}
		// an empty doc folder leaves the jar alone on the class path
		for (int i = 0; i < jars.length; i++)
			new File(doc, jars[i].getName()).delete();
		r = startClass(home);
		if (r[1] != null)
			new ProcessBuilder("kill", r[1].toString()).start().waitFor();
		assertEquals(r[0].toString(), 0, r[2]);
		assertTrue(r[0].toString(), r[0].toString().indexOf("start cmd:java -classpath " + jar + " com.dm.jconsole.JConsole") >= 0);
	}

	@Test
	public void editionZeroLeavesOutTheAgentAndOtherArgumentsAreIgnored() throws Exception {
		// the personal edition's own messages: the title of the dm.ini prompt is a Util text
		File home = Files.createTempDirectory("dmhome").toFile();
		File ini = new File(Gui.DM_HOME, "dm/dmServer/dm.ini");
		// A fresh temporary home has no dm/dmServer/dm.ini. With the edition argument 0, the run
		// must end with 42 and show the not-found text as a dialog. The picked dm.ini must be
		// copied with equal text, and the tree must list BackupNode but no AgentNode.
		Object[] personal = ConsoleRunner.run(home.getPath(), "0;pick:" + ini, "tree", new String[] {"0"});
		assertEquals(personal[1].toString(), 42, personal[0]);
		String notFound = ResourceBundle.getBundle("resource.ResJConsole").getString("error.file.notFound");
		assertTrue(personal[1].toString(), personal[1].toString().indexOf("DIALOG: " + notFound) >= 0);
		assertEquals(Gui.read(ini), Gui.read(new File(home, "dm/dmServer/dm.ini")));
		assertTrue(personal[1].toString().indexOf("TREE:     com.dm.jconsole.BackupNode") >= 0);
		assertFalse(personal[1].toString().indexOf("AgentNode") >= 0);
		// Against the installed home, an argument other than 0 still gives a tree with the agent
		// node.
		Object[] other = ConsoleRunner.run(Gui.DM_HOME, "", "tree", new String[] {"abc"});
		assertEquals(other[1].toString(), 42, other[0]);
		assertTrue(other[1].toString().indexOf("TREE:     com.dm.jconsole.AgentNode") >= 0);
	}

	@Test
	public void environmentCheck() throws Exception {
		Object[] noHome = ConsoleRunner.run(null, "0", "tree", new String[0]);
		assertEquals(noHome[1].toString(), 0, noHome[0]);
		assertTrue(noHome[1].toString(), noHome[1].toString().indexOf("DIALOG: ") >= 0
				&& noHome[1].toString().indexOf("DM_HOME") > noHome[1].toString().indexOf("DIALOG: "));

		File home = Files.createTempDirectory("dmhome").toFile();
		// An empty home makes the output mention dm.ini; answering Cancel must end the run with 0.
		Object[] cancelled = ConsoleRunner.run(home.getPath(), String.valueOf(JOptionPane.CANCEL_OPTION), "tree", new String[0]);
		assertEquals(cancelled[1].toString(), 0, cancelled[0]);
		assertTrue(cancelled[1].toString().indexOf("dm.ini") >= 0);
		// a mistyped name copies nothing and ends as Cancel does
		Object[] mistyped = ConsoleRunner.run(home.getPath(), "0;pick:" + new File(home, "dm.ini.typo"), "tree", new String[0]);
		assertEquals(mistyped[1].toString(), 0, mistyped[0]);
		assertFalse(new File(home, "dm/dmServer/dm.ini").exists());
	}

	@Test
	public void exitFromTheMenuAndTheToolbar() throws Exception {
		// Each way runs in its own process against the installed home and must end with 0; the
		// failure message holds the way's name and the output.
		String[] ways = {"exitMenu", "exitButton"};
		for (int i = 0; i < ways.length; i++) {
			Object[] r = ConsoleRunner.run(Gui.DM_HOME, "", ways[i], new String[0]);
			assertEquals(ways[i] + r[1], 0, r[0]);
		}
	}

	@Test
	public void aboutShowsTheNameAndTheVersion() throws Exception {
		Gui.console();
		// Clicked through invokeLater, so the test thread stays free to poll with Gui.dialog even
		// if the click does not return until the dialog closes.
		Gui.later(new Runnable() {
			public void run() {
				JConsoleFrame.aboutMenuItem.doClick();
			}
		});
		final JDialog about = Gui.dialog();
		// The text is taken before the dialog is hidden on the event thread.
		String text = Gui.text(about);
		Gui.edt(new Runnable() {
			public void run() {
				about.setVisible(false);
			}
		});
		assertTrue(text, text.indexOf("JConsole") >= 0);
		assertTrue(text, text.indexOf("V5.0.6.02.231") >= 0);
	}

	@Test
	public void selectingShowsThePanelAndLeavingAsks() throws Exception {
		final JConsoleFrame cf = Gui.console();
		// The node is taken before selecting, so its panel can be compared by identity with the
		// split pane's right side.
		final ConfigManagerNode config = (ConfigManagerNode) node(ConfigManagerNode.class);
		select(ConfigManagerNode.class);
		assertSame(config.getContentPane(), cf.getSplitPane().getRightComponent());
		final com.dm.jconsole.util.TableWithCustomEditor table = (com.dm.jconsole.util.TableWithCustomEditor) Gui.field(config, "configTable");
		assertTrue("loaded on selection", table.getRowCount() > 20);
		Gui.edt(new Runnable() {
			public void run() {
				// Changing a value and clearing isEditSaved leaves the node with unsaved edits, so
				// leaving it must ask first.
				table.setValueAt("7", 0, 1);
				table.isEditSaved = false;
			}
		});
		select(LocalStationNode.class);
		JDialog ask = Gui.dialog();
		assertTrue(Gui.text(ask).indexOf(JConsole.res.getString("status.saveinputornot")) >= 0);
		// Answering No must still set isEditSaved and move the right side to the local station's
		// panel. The sleep gives the event thread time to finish both.
		Gui.answer(ask, JOptionPane.NO_OPTION);
		Thread.sleep(500);
		assertTrue(table.isEditSaved);
		assertSame(node(LocalStationNode.class).getContentPane(), cf.getSplitPane().getRightComponent());

		// the agent node's actions are on its right-click menu, and its icon shows
		final TreePath agent = path(AgentNode.class);
		final JTree tree = cf.getConsoleTree();
		Gui.edt(new Runnable() {
			public void run() {
				java.awt.Rectangle r = tree.getPathBounds(agent);
				// A right-button press marked as a popup trigger, 5 pixels inside the agent row's
				// bounds, is dispatched straight to the tree on the event thread, so the menu is
				// open when edt returns.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
						r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			}
		});
		// The first element of the menu selection path is the open popup; its first two items must
		// be the start and stop agent actions.
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertEquals(JConsole.res.getString("action.StartAgentAction.text"), ((javax.swing.JMenuItem) menu.getComponent(0)).getText());
		assertEquals(JConsole.res.getString("action.StopAgentAction.text"), ((javax.swing.JMenuItem) menu.getComponent(1)).getText());
		Gui.edt(new Runnable() {
			public void run() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		AgentNode agentNode = (AgentNode) node(AgentNode.class);
		final Object[] shown = new Object[1];
		Gui.edt(new Runnable() {
			public void run() {
				// Renders the agent row as an unselected, collapsed leaf without focus. The
				// label's icon must be the very object held in the node's stopIcon field.
				shown[0] = ((javax.swing.JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree,
						agent.getLastPathComponent(), false, false, true, 0, false)).getIcon();
			}
		});
		assertSame(Gui.field(agentNode, "stopIcon"), shown[0]);
	}
}
