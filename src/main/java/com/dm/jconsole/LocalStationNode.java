/*
 * A plain console node named "local"; JConsoleFrame hangs the config, agent and backup nodes under
 * it.
 */
package com.dm.jconsole;

import com.dm.ui.DmDefaultConsoleNode;

public class LocalStationNode extends DmDefaultConsoleNode {

	public LocalStationNode() {
		super("local", JConsole.res);
	}

}
