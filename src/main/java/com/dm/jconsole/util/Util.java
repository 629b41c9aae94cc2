/*
 * Shared console helpers: a synchronized print, three modal dialogs for a password, a login and a
 * password change, and a search for the Java launcher path. The dialogs return the JOptionPane
 * choice and, only on OK, store their trimmed entries in a static table. Callers read those
 * entries back with getData, using keys such as PASS and NAME. The launcher search tries the
 * install tree around this class, then DM_HOME, then JAVA_HOME, and stops at the first candidate
 * file that exists.
 */
package com.dm.jconsole.util;

import com.dm.jconsole.JConsole;
import com.dm.util.DmUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class Util {
	static ResourceBundle res = JConsole.res;

	public final static int
		SUC_RUN_VALID_ETC= 0,
		FAIL_STOP_INVALID_ETC = 1,
		EXCEPTION_ERROR_ETC = 2,
		NO_LISTENER = 3;

	/**
	 * The class-level lock makes concurrent callers print one at a time.
	 */
	public static synchronized void sysOut(Object mes) {
		System.out.println(mes);
	}
	
	private final boolean isWindows = DmUtil.getOS() == 1;
	/**
	 * Chosen once at class load: the launcher name has the .exe suffix only when DmUtil reports OS
	 * code 1, the same case isWindows keys on.
	 */
	private static String javaExeName = (DmUtil
			.getOS() == 1) ? "java.exe" : "java";

	/*
	 * data entered in the dialogs
	 */
	private static Hashtable data = new Hashtable();

	public final static int PASS_MAXLENGTH = 16;
	public final static int PASS_MINLENGTH = 6;
  /**
   * Keys under which the dialogs store entries in data; PASS is written by both the password and
   * the login dialog, so the later one overwrites the earlier value.
   */
  public final static String PASS = "pass";
  public final static String PASS_OLD = "pass_old";
  public final static String PASS_NEW1 = "pass_new1";
  public final static String PASS_NEW2 = "pass_new2";	
  public final static String NAME = "name";	
	/*
	 * define common dialog
	 */
	private final static int FIELD_WIDTH = 110; // 宽
	private final static int FIELD_HEIGHT = 20; // 高
	private final static int LABEL_WIDTH = 80; // 宽

	/**
	 * A null title falls back to a resource string. On cancel or close nothing is stored, so a
	 * PASS value from an earlier dialog stays readable.
	 */
	public static int showInputPasswordDlg(JFrame parentFrame, String title) {
		int re = JOptionPane.CLOSED_OPTION;
		JPanel panel = new JPanel();
		JPasswordField passwordField = new JPasswordField();
		passwordField.setEchoChar('*');

		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 8));
		// Only the height is fixed; the three dialogs use 40, 70 and 110 for one, two and three
		// label-and-field rows of 80 plus 110 pixels.
		panel.setPreferredSize(new Dimension(0, 40));

		JLabel inputPassLabel = new JLabel(res.getString("label.pwd.text"));

		inputPassLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		passwordField.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));

		JSeparator jse = new JSeparator();
		jse.setPreferredSize(new Dimension(200, 3));

		panel.add(inputPassLabel);
		panel.add(passwordField);
		panel.add(jse);
		if (title == null)
			title = res.getString("String.pwd.input");
		// Passing null options gives the standard OK and Cancel buttons; closing the window
		// returns CLOSED_OPTION.
		re = JOptionPane.showOptionDialog(parentFrame, panel, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
				null, null);
		if (re == JOptionPane.OK_OPTION) {
			// trim drops outer spaces, so an entry of " abc " is stored as "abc".
			data.put(PASS, passwordField.getText().trim());
		}

		return re;

	}
	
	/**
	 * Same pattern with a name field pre-filled as SYSDBA; on OK the trimmed name goes under NAME
	 * and the password under PASS.
	 */
	public static int showLoginDlg(JFrame parentFrame, String title) {
		int re = JOptionPane.CLOSED_OPTION;
		JPanel panel = new JPanel();
		JTextField nameField = new JTextField();
		JPasswordField passwordField = new JPasswordField();
		passwordField.setEchoChar('*');

		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 8));
		panel.setPreferredSize(new Dimension(0, 70));

		JLabel inputNameLabel = new JLabel(res.getString("label.user.text"));
		JLabel inputPassLabel = new JLabel(res.getString("label.sysdbapwd.text"));

		inputNameLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		nameField.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
		
		nameField.setText("SYSDBA");
		
		inputPassLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		passwordField.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));

		JSeparator jse = new JSeparator();
		jse.setPreferredSize(new Dimension(220, 3));

		panel.add(inputNameLabel);
		panel.add(nameField);
		panel.add(inputPassLabel);
		panel.add(passwordField);
		panel.add(jse);
		if (title == null)
			title = res.getString("String.login.text");
		re = JOptionPane.showOptionDialog(parentFrame, panel,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (re == JOptionPane.OK_OPTION) {
			data.put(NAME, nameField.getText().trim());
			data.put(PASS, passwordField.getText().trim());
		}

		return re;
	}

	/**
	 * Stores old, new and confirmation entries under three keys; this method neither compares the
	 * two new entries nor checks their length.
	 */
	public static int showChangePasswordDlg(JFrame parentFrame, String title) {
		int re = JOptionPane.CLOSED_OPTION;
		JPanel panel = new JPanel();
		JPasswordField passwordField_old = new JPasswordField();
		passwordField_old.setEchoChar('*');
		JPasswordField passwordField_new1 = new JPasswordField();
		passwordField_new1.setEchoChar('*');
		JPasswordField passwordField_new2 = new JPasswordField();
		passwordField_new2.setEchoChar('*');		

		panel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 8));
		panel.setPreferredSize(new Dimension(0, 110));

		JLabel inputOldLabel = new JLabel(res.getString("other.inputoldpassword"));
		JLabel inputNewLabel = new JLabel(res.getString("other.inputnewpassword"));
		JLabel commitNewLabel = new JLabel(res.getString("other.commitnewpassword"));

		inputOldLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		passwordField_old.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
		
		inputNewLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		passwordField_new1.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
		
		commitNewLabel.setPreferredSize(new Dimension(LABEL_WIDTH,
				FIELD_HEIGHT));
		passwordField_new2.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));

		JSeparator jse = new JSeparator();
		jse.setPreferredSize(new Dimension(200, 3));

		panel.add(inputOldLabel);
		panel.add(passwordField_old);
		panel.add(inputNewLabel);
		panel.add(passwordField_new1);
		panel.add(commitNewLabel);
		panel.add(passwordField_new2);
		panel.add(jse);
		if (title == null)
			title = res.getString("other.changepassword"); 
		re = JOptionPane.showOptionDialog(parentFrame, panel,
				title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);
		if (re == JOptionPane.OK_OPTION) {
			data.put(PASS_OLD, passwordField_old.getText().trim());
			data.put(PASS_NEW1, passwordField_new1.getText().trim());
			data.put(PASS_NEW2, passwordField_new2.getText().trim());
		}

		return re;
	}

	/**
	 * 设置数据
	 */
	public static void putData(Object key, Object value) {
		// Writes to the same table the dialogs fill; Hashtable throws NullPointerException for a
		// null key or value.
		data.put(key, value);
	}

	/**
	 * 获取数据
	 */
	public static Object getData(Object key) {
		// Returns null for a key never stored, for example PASS before any dialog was confirmed
		// with OK.
		return data.get(key);
	}
	
	 public final static int personalVersion = 0;
	 public final static int enterpriseVersion = 1;	
	 /**
	  * Starts as enterpriseVersion; being a public non-final static, other code can switch it at
	  * run time.
	  */
	 public static int version = enterpriseVersion;
	
	public static void main(String[] args) {
			// Prints the launcher path found, or a message when all three searches fail.
			String p = getJavaExePath();
		if (p == null) {
			System.out.println("getJavaExePath is null");
			return;
		}
		System.out.println("getJavaExePath is:" + p);
	}

	/**
	 * Looks for jre/bin/<launcher> four directory levels above the file DmUtil reports for this
	 * class's package; for /opt/x/a/b/c/d the candidate is /opt/x/jre/bin/java.
	 */
	private static String findJavaExeFromHere() {
		String re = null;
		File file = DmUtil.getPackageFile(Util.class);
		if (file == null) {
			System.out.println("getPackageFile is NULL");
			return null;
		}
		System.out.println("getPackageFile is:" + file.getAbsolutePath());
		try {
			// getParentFile returns null above the root, so a path with fewer than four parents
			// throws NullPointerException, which is caught here and yields null.
			re = file.getParentFile().getParentFile().getParentFile()
					.getParentFile().getAbsolutePath()
					+ File.separator
					+ "jre"
					+ File.separator
					+ "bin" + File.separator + javaExeName;
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
		File r = new File(re);
		if (r.exists()) {
			System.out.println("getJavaExeFromHere");
			return r.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Same jre/bin check under the DM_HOME value from DmUtil; null when it is unset or the file is
	 * absent.
	 */
	private static String findJavaExeFromDmHome() {
		String DMhome = DmUtil.getDM_HOME();
		if (DMhome == null)
			return null;
		String re = DMhome + File.separator + "jre" + File.separator + "bin"
				+ File.separator + javaExeName;
		File r = new File(re);
		if (r.exists()) {
			System.out.println("getJavaExeFromDMhome");
			return r.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Unlike the other two searches there is no jre level: the launcher is expected in bin
	 * directly under the java_home value.
	 */
	private static String findJavaExeFromJavaHome() {
		String JavaHome = DmUtil.getEnvVar("java_home");
		if (JavaHome == null)
			return null;
		String re = JavaHome + File.separator + "bin" + File.separator
				+ javaExeName;
		File r = new File(re);
		if (r.exists()) {
			System.out.println("getJavaExeFromJavaHome");
			return r.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * 获得可运行的java虚拟机可执行文件绝对路径
	 */
	public static String getJavaExePath() {
		// 在此处查找
		String re = findJavaExeFromHere();
		System.out.println("getJavaExeFromHere=" + re);
		if (re != null) {
			// The path is cut at the first ".exe", so C:\dm\jre\bin\java.exe is returned as
			// C:\dm\jre\bin\java.
			if (re.endsWith(".exe"))
				return re.substring(0, re.indexOf(".exe"));
			else
				return re;
		}
		// 从DM_HOME查找
		re = findJavaExeFromDmHome();
		System.out.println("getJavaExeFromDMhome=" + re);
		if (re != null) {
			if (re.endsWith(".exe"))
				return re.substring(0, re.indexOf(".exe"));
			else
				return re;
		}
		// 从JAVA_HOME查找
		re = findJavaExeFromJavaHome();
		System.out.println("getJavaExeFromJavaHome=" + re);
		if (re != null) {
			if (re.endsWith(".exe"))
				return re.substring(0, re.indexOf(".exe"));
			else
				return re;
		}
		// Reached only when all three searches failed, so the result is null.
		return re;
	}
	
}
