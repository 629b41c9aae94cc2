/*
 * Stand-in for the server's agent program, not the real one. Started by the console from its own
 * folder with the user as its argument (the password comes on its standard input, which this
 * stand-in does not read), it listens on agent/Connect.cfg's agent_port, answers the console's
 * alive check (91) with 91, ends on 90, and appends what it does to agent/jagent.log.
 */
package com.dm.agent.serv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class JAgentConsole {

	private static void log(String text) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter("agent/jagent.log", true));
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		Properties cfg = new Properties();
		FileInputStream in = new FileInputStream("agent/Connect.cfg");
		cfg.load(in);
		in.close();
		int port = Integer.parseInt(cfg.getProperty("agent_port").trim());
		ServerSocket server;
		try {
			server = new ServerSocket(port);
		} catch (IOException e) {
			log("agent cannot listen on port " + port + ": " + e.getMessage());
			throw e;
		}
		log("agent started by " + (args.length > 0 ? args[0] : "?") + ", listening on port " + port);
		while (true) {
			Socket s = server.accept();
			try {
				int message = new DataInputStream(s.getInputStream()).readInt();
				if (message == 90) {
					log("agent stopped");
					System.exit(0);
				}
				new DataOutputStream(s.getOutputStream()).writeInt(message);
			} catch (IOException e) {
				log("agent: " + e);
			} finally {
				s.close();
			}
		}
	}
}
