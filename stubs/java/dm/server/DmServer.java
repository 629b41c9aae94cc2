/*
 * Stand-in for the database server, not the real one: it listens on dm.ini's PORT_NUM (under
 * DM_HOME) and answers login checks of the stand-in JDBC driver dm.jdbc.driver.DmDriver for the
 * one user and password given on its command line. It serves nothing else.
 *   java -cp target/JConsole-server.jar dm.server.DmServer SYSDBA <password>
 */
package dm.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class DmServer {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: DmServer USER PASSWORD (DM_HOME set)");
			System.exit(1);
		}
		ServerSocket server = new ServerSocket(readPort());
		System.out.println("stand-in server listening on port " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String login = in.readLine();
				boolean valid = (args[0] + "\t" + args[1]).equals(login);
				new PrintWriter(s.getOutputStream(), true).println(valid ? "0" : "-1036");
			} catch (Exception e) {
				System.err.println("stand-in server: " + e);
			} finally {
				s.close();
			}
		}
	}

	private static int readPort() throws Exception {
		File ini = new File(System.getenv("DM_HOME"), "dm/dmServer/dm.ini");
		BufferedReader in = new BufferedReader(new FileReader(ini));
		try {
			for (String line; (line = in.readLine()) != null;) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.trim().startsWith("#") && line.substring(0, eq).trim().equals("PORT_NUM"))
					return Integer.parseInt(line.substring(eq + 1).split("#")[0].trim());
			}
		} finally {
			in.close();
		}
		throw new IllegalStateException("no PORT_NUM in " + ini);
	}
}
