/*
 * Stand-in for the server's JDBC driver, not the real one: it accepts jdbc:dm://host:port URLs and
 * only logs in to the stand-in server dm.server.DmServer. SQLException error code 6001 when no
 * server answers, -1036 for a wrong user or password. The connection it returns can only be closed.
 */
package dm.jdbc.driver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DmDriver implements Driver {

	private static final String PREFIX = "jdbc:dm://";

	static {
		try {
			DriverManager.registerDriver(new DmDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String[] hostPort = url.substring(PREFIX.length()).split("[:/]");
		String user = info.getProperty("user", "");
		String password = info.getProperty("password", "");
		try {
			Socket socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
			try {
				new PrintWriter(socket.getOutputStream(), true).println(user + "\t" + password);
				String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
				if (!"0".equals(answer))
					throw new SQLException("invalid user or password", "28000", -1036);
			} finally {
				socket.close();
			}
		} catch (ConnectException e) {
			throw new SQLException("server not started: " + url, "08001", 6001);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.toString(), "08001", 6001);
		}
		// The login socket is already closed here, so unlike a connection from a real driver, this
		// proxy keeps no session with the server.
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class[] {Connection.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (!m.getName().equals("close"))
							throw new SQLFeatureNotSupportedException(m.getName());
						return null;
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
