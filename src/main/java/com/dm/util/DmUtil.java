package com.dm.util;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Environment, file and password helpers shared by the console's classes.
 */
public class DmUtil {

	/**
	 * Key of the reversible password encryption used for passwords kept in settings files.
	 */
	private static final byte[] PASSWORD_KEY = "dm.jconsole.pass".getBytes();

	/**
	 * 1 on Windows, 2 elsewhere.
	 */
	public static int getOS() {
		return System.getProperty("os.name").toUpperCase().startsWith("WIN") ? 1 : 2;
	}

	/**
	 * The DM_HOME environment variable, null when it is unset.
	 */
	public static String getDM_HOME() {
		return System.getenv("DM_HOME");
	}

	public static void debug(Exception e) {
		System.err.println("debug: " + e);
	}

	/**
	 * The jar file, or the class folder, that the class was loaded from; null when unknown.
	 */
	public static File getPackageFile(Class c) {
		try {
			return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * An environment variable, its name matched regardless of case; null when unset.
	 */
	public static String getEnvVar(String name) {
		Iterator it = System.getenv().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			if (((String) e.getKey()).equalsIgnoreCase(name))
				return (String) e.getValue();
		}
		return null;
	}

	/**
	 * Whether a server accepts connections on this local port. A port out of range has none.
	 */
	public static boolean isPortUsed(int port) throws IOException {
		if (port < 1 || port > 65535)
			return false;
		try {
			new Socket("localhost", port).close();
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	public static String encryptPassword(String password) {
		try {
			return Base64.getEncoder().encodeToString(passwordCipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reverses encryptPassword. null stays null, and a text that was not encrypted is returned as
	 * it is.
	 */
	public static String decryptPassword(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			return new String(passwordCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted)), "UTF-8");
		} catch (Exception e) {
			return encrypted;
		}
	}

	private static Cipher passwordCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(PASSWORD_KEY, "AES"));
		return cipher;
	}
}
