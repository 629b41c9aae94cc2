package com.dm.jconsole;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Runs JConsole.main in a JVM of its own, as the console starts, for the jobs that end the
 * program. The system property "answers" lists how to answer the dialogs that show, in order and
 * split by ';': an option (see Gui.answer), "pick:FILE" or "cancel" for a file chooser. The property
 * "then" says what to do once the console shows: "tree" prints the tree and ends with 42,
 * "exitMenu" or "exitButton" exit through the console. Prints "DIALOG: " and each
 * dialog's text.
 */
public class ConsoleRunner {

	public static void main(String[] args) throws Exception {
		final String[] answers = System.getProperty("answers", "").split(";");
		Thread answering = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < answers.length && answers[i].length() > 0; i++) {
						JDialog d = Gui.dialog();
						System.out.println("DIALOG: " + Gui.text(d).replace('\n', ' '));
						if (answers[i].startsWith("pick:"))
							Gui.choose(d, new File(answers[i].substring(5)));
						else if (answers[i].equals("cancel"))
							Gui.choose(d, null);
						else
							Gui.answer(d, Integer.parseInt(answers[i]));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		answering.setDaemon(true);
		answering.start();
		JConsole.main(args);
		Gui.waitForEvents();
		String then = System.getProperty("then", "tree");
		if (then.equals("tree")) {
			printTree((DefaultMutableTreeNode) JConsole.cf.getConsoleTree().getModel().getRoot(), "");
			System.exit(42);
		} else if (then.equals("exitMenu")) {
			JConsoleFrame.exitMenuItem.doClick();
		} else if (then.equals("exitButton")) {
			JConsoleFrame.exitBtn.doClick();
		}
		Thread.sleep(10000);
		System.exit(99);
	}

	private static void printTree(DefaultMutableTreeNode node, String indent) {
		System.out.println("TREE: " + indent + node.getUserObject().getClass().getName());
		for (int i = 0; i < node.getChildCount(); i++)
			printTree((DefaultMutableTreeNode) node.getChildAt(i), indent + "  ");
	}

	/**
	 * Runs the console in a new JVM with this DM_HOME (none when null); gives its exit code, then
	 * its output.
	 */
	public static Object[] run(String dmHome, String answers, String then, String[] args) throws Exception {
		List cmd = new ArrayList();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Danswers=" + answers);
		cmd.add("-Dthen=" + then);
		cmd.add(ConsoleRunner.class.getName());
		for (int i = 0; i < args.length; i++)
			cmd.add(args[i]);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Map env = pb.environment();
		env.remove("DM_HOME");
		if (dmHome != null)
			env.put("DM_HOME", dmHome);
		Process p = pb.start();
		InputStream in = p.getInputStream();
		StringBuffer out = new StringBuffer();
		for (int c; (c = in.read()) != -1;)
			out.append((char) c);
		return new Object[] {Integer.valueOf(p.waitFor()), out.toString()};
	}
}
