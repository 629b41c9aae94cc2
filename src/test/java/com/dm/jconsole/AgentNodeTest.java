/*
 * Drives the agent node's start and stop actions against real processes: an agent and a server,
 * each launched in its own JVM. It checks which action is enabled, which icon the node shows, and
 * the dialogs and log text that follow. findTheNode pulls the node's two actions out by reflection
 * through Gui.field and keeps the text of the connection file and dm.ini. stopAll stops any server
 * a test launched, writes both files back, resets the agent config node's status and messages the
 * agent. startWith is the common path for starting from the node and returns the dialog after the
 * login. startServer waits on the port dm.ini names, so a test that changes the port must rewrite
 * dm.ini before calling it.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dm.jconsole.backup.SysPath;
import com.dm.jconsole.util.AgentMessenger;
import com.dm.jconsole.util.Util;
import com.dm.util.DmUtil;

import java.io.File;
import java.nio.file.Files;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgentNodeTest {

	/**
	 * Path held in AgentNode.Connection_File_Path; tests delete or rewrite it, and stopAll
	 * restores the text kept in savedCfg.
	 */
	static final File CFG = new File(AgentNode.Connection_File_Path);

	AgentNode node;

	Action start;

	Action stop;

	/**
	 * Set only by tests that launch a server and null otherwise, so stopAll stops nothing in that
	 * case.
	 */
	Process server;

	/**
	 * Text of the connection file and of dm.ini, read before each test and written back after it,
	 * so edits made in one test never reach the next.
	 */
	String savedCfg;

	String savedIni;

	long loginMillis;

	/**
	 * Starts the stand-in server with the password dmpass1, as the README does, on dm.ini's port.
	 */
	static Process startServer() throws Exception {
		// Uses this JVM's java binary and class path so dm.server.DmServer loads from the test
		// classes; inheritIO sends its output to the test's own console.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "dm.server.DmServer", "SYSDBA", "dmpass1").inheritIO().start();
		// Polls every 100 ms, at most 100 times (about 10 s), until SysPath.getServerPort is
		// taken; on timeout it returns the process anyway, and the assertions that follow fail
		// instead.
		for (int i = 0; i < 100 && !DmUtil.isPortUsed(SysPath.getServerPort()); i++)
			Thread.sleep(100);
		return p;
	}

	static void stopServer(Process p) throws Exception {
		p.destroy();
		// Waiting after destroy means the process has ended before the caller goes on, for example
		// before stopAll writes the files back.
		p.waitFor();
	}

	@Before
	public void findTheNode() throws Exception {
		Gui.console();
		node = (AgentNode) JConsoleTest.node(AgentNode.class);
		start = (Action) Gui.field(node, "startAction");
		stop = (Action) Gui.field(node, "stopAction");
		savedCfg = Gui.read(CFG);
		savedIni = Gui.read(ConfigManagerNodeTest.INI);
	}

	@After
	public void stopAll() throws Exception {
		if (server != null)
			stopServer(server);
		Files.write(CFG.toPath(), savedCfg.getBytes("UTF-8"));
		Files.write(ConfigManagerNodeTest.INI.toPath(), savedIni.getBytes("UTF-8"));
		((AgentConfigNode) JConsoleTest.node(AgentConfigNode.class)).setNodeStatus(0);
		AgentMessenger.sendToAgent(90, false);
	}

	/**
	 * Uses the same 100 × 100 ms polling as startServer; the final assertTrue fails the test if
	 * the action is still disabled after about 10 s.
	 */
	void waitFor(Action enabled) throws Exception {
		for (int i = 0; i < 100 && !enabled.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(enabled.isEnabled());
	}

	/**
	 * Starts the agent from the node and logs in with the password; gives the dialog that follows.
	 * loginMillis is how long the event thread was busy after the login.
	 */
	JDialog startWith(final String password) throws Exception {
		// The start action is run through Gui.later rather than called here, and the login dialog
		// it shows is then fetched with Gui.dialog and filled in.
		Gui.later(new Runnable() {
			public void run() {
				start.actionPerformed(null);
			}
		});
		JDialog login = Gui.dialog();
		// The login dialog's first text field must already hold SYSDBA; only the password is
		// typed.
		assertEquals("SYSDBA", ((JTextField) Gui.components(login, JTextField.class).get(0)).getText());
		Gui.setText((JPasswordField) Gui.components(login, JPasswordField.class).get(0), password);
		Gui.answer(login, JOptionPane.OK_OPTION);
		// The time from answering until Gui.waitForEvents returns is kept in loginMillis;
		// startThenStopTheAgent requires it to be under 2000 ms.
		long answered = System.currentTimeMillis();
		Gui.waitForEvents();
		loginMillis = System.currentTimeMillis() - answered;
		return Gui.dialog();
	}

	@Test
	public void theNodeFollowsAnAgentStartedOutside() throws Exception {
		// Before anything is started, only start is enabled and the node shows stopIcon.
		waitFor(start);
		assertFalse(stop.isEnabled());
		assertSame(Gui.field(node, "stopIcon"), Gui.field(node, "nodeIcon"));
		// The agent is launched outside the node, in the parent folder of AgentNode.userDir; the
		// node has to notice it on its own, enabling stop and showing startIcon, and go back once
		// it is killed.
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), AgentNode.AGENT_MAIN_CLASS, "SYSDBA", "x")
				.directory(new File(AgentNode.userDir).getParentFile()).inheritIO().start();
		waitFor(stop);
		assertFalse(start.isEnabled());
		assertSame(Gui.field(node, "startIcon"), Gui.field(node, "nodeIcon"));
		agent.destroy();
		waitFor(start);
		assertFalse(stop.isEnabled());
	}

	@Test
	public void startWithTheServerStoppedSaysSo() throws Exception {
		// No server is launched in this test, so the login ends in error.connect.notStart.
		JDialog d = startWith("dmpass1");
		assertTrue(Gui.text(d).indexOf(JConsole.res.getString("error.connect.notStart")) >= 0);
		Gui.answer(d, JOptionPane.OK_OPTION);
	}

	@Test
	public void startWithAWrongPasswordStartsNoAgent() throws Exception {
		server = startServer();
		JDialog d = startWith("wrong");
		assertTrue(Gui.text(d).indexOf(JConsole.res.getString("error.invaliduserorpwd")) >= 0);
		Gui.answer(d, JOptionPane.OK_OPTION);
		// A one-second pause before the check, so an agent started by mistake has time to come up
		// and answer.
		Thread.sleep(1000);
		assertEquals(Util.NO_LISTENER, AgentMessenger.sendToAgent(91, true));
	}

	@Test
	public void startThenStopTheAgent() throws Exception {
		// the login is checked on the port dm.ini names
		Files.write(ConfigManagerNodeTest.INI.toPath(), savedIni.replace("PORT_NUM = 12345", "PORT_NUM = 12346").getBytes("UTF-8"));
		server = startServer();
		// The log text from before the start, so that only the part this start appends is searched
		// for "agent started by SYSDBA".
		String logBefore = Gui.read(new File(AgentNode.log_file_path));
		JDialog started = startWith("dmpass1");
		assertTrue(Gui.text(started).indexOf(JConsole.res.getString("status.startagent")) >= 0);
		assertTrue("the event thread waits for no agent check: " + loginMillis, loginMillis < 2000);
		// pgrep -f matches full command lines and exits with 1 when nothing matches, so no running
		// process may carry the password on its command line.
		Process shown = new ProcessBuilder("pgrep", "-f", AgentNode.AGENT_MAIN_CLASS + " SYSDBA dmpass1").start();
		assertEquals("no process list shows the password", 1, shown.waitFor());
		Gui.answer(started, JOptionPane.OK_OPTION);
		waitFor(stop);
		assertFalse(start.isEnabled());
		assertSame(Gui.field(node, "startIcon"), Gui.field(node, "nodeIcon"));
		assertTrue(Gui.read(new File(AgentNode.log_file_path)).substring(logBefore.length()).indexOf("agent started by SYSDBA") >= 0);

		Gui.later(new Runnable() {
			public void run() {
				stop.actionPerformed(null);
			}
		});
		JDialog stopped = Gui.dialog();
		assertTrue(Gui.text(stopped).indexOf(JConsole.res.getString("status.stopagent")) >= 0);
		Gui.answer(stopped, JOptionPane.OK_OPTION);
		waitFor(start);
		// After stop, sendToAgent must get Util.NO_LISTENER back, the same check the
		// wrong-password test makes.
		assertEquals(Util.NO_LISTENER, AgentMessenger.sendToAgent(91, true));
	}

	@Test
	public void startWithoutCompleteSettings() throws Exception {
		// With the connection file gone, start offers to create it and names its path; option 1 is
		// chosen, and the file must still not exist afterwards.
		CFG.delete();
		Gui.later(new Runnable() {
			public void run() {
				start.actionPerformed(null);
			}
		});
		JDialog create = Gui.dialog();
		assertTrue(Gui.text(create).indexOf(AgentNode.Connection_File_Path) >= 0);
		Gui.answer(create, 1);
		Thread.sleep(500);
		assertFalse(CFG.exists());

		// The file is brought back with email_smtp left empty, and the node status is reset to 0
		// as in stopAll before starting again; start must then report error.parameter.notEnough.
		Files.write(CFG.toPath(), savedCfg.replace("email_smtp=localhost", "email_smtp=").getBytes("UTF-8"));
		((AgentConfigNode) JConsoleTest.node(AgentConfigNode.class)).setNodeStatus(0);
		Gui.later(new Runnable() {
			public void run() {
				start.actionPerformed(null);
			}
		});
		JDialog missing = Gui.dialog();
		assertTrue(Gui.text(missing).indexOf(JConsole.res.getString("error.parameter.notEnough")) >= 0);
		Gui.answer(missing, JOptionPane.OK_OPTION);
	}
}
