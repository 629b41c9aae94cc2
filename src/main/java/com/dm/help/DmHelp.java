package com.dm.help;

import java.awt.Component;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * Context help through a JavaHelp broker. setHelpInfo takes {help set URL, help map URL, help
 * package name}; with no help set URL the help set is the resource &lt;package as a path&gt;/help.hs,
 * "dm.jconsole" giving dm/jconsole/help.hs.
 */
public class DmHelp {

	private static String brokerClassName = null;

	private static HelpSet helpSet = null;

	private static HelpBroker helpBroker = null;

	private static String defaultHelpID = null;

	public static void loadHelpBroker(String className) {
		brokerClassName = className;
	}

	public static void setHelpInfo(Object[] helpInfo) {
		URL url = (URL) helpInfo[0];
		ClassLoader loader = DmHelp.class.getClassLoader();
		if (url == null)
			url = HelpSet.findHelpSet(loader, ((String) helpInfo[2]).replace('.', '/') + "/help");
		try {
			helpSet = new HelpSet(loader, url);
			helpBroker = (HelpBroker) Class.forName(brokerClassName).getConstructor(new Class[] {HelpSet.class})
					.newInstance(new Object[] {helpSet});
		} catch (Exception e) {
			throw new IllegalStateException("no help set at " + url, e);
		}
	}

	public static void setDefaultHelpID(String id) {
		defaultHelpID = id;
	}

	public static void enableHelp(Component c, String id) {
		helpBroker.enableHelp(c, id, helpSet);
	}

	public static void enableHelpOnButton(Component c, String id) {
		helpBroker.enableHelpOnButton(c, id, helpSet);
	}

	public static void enableHelpKey(Component c, String id) {
		helpBroker.enableHelpKey(c, id, helpSet);
	}

	public static void showDefaultHelpID() {
		showID(defaultHelpID);
	}

	/**
	 * Opens the help window on the topic; an id the help map lacks shows the default topic.
	 */
	public static void showID(String id) {
		if (!helpSet.getCombinedMap().isValidID(id, helpSet))
			id = defaultHelpID;
		helpBroker.setCurrentID(id);
		helpBroker.setDisplayed(true);
	}
}
