package com.dm.jconsole.version;

/**
 * Holds the fixed product version string that getVersion returns unchanged.
 */
public class Version {
	private static String versionString = "V5.0.6.02.231";
	
	public static String getVersion() { 
		return versionString;
	}

}
