package com.dm.help;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;

/**
 * The console's help broker: JavaHelp's default one.
 */
public class DmDefaultHelpBroker extends DefaultHelpBroker {

	public DmDefaultHelpBroker(HelpSet hs) {
		super(hs);
	}
}
