package com.dm.jconsole.util;

import com.dm.jconsole.AgentNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;

/**
 * Sends message codes to the agent on localhost at AgentNode.agent_port, one int a connection,
 * and reads its int answer.
 */
public class AgentMessenger {

	private static int returnMes = -1;

	/**
	 * Util.SUC_RUN_VALID_ETC when sent (and answered, when waitReply), Util.NO_LISTENER when
	 * nothing listens on the port (or the port is not a port), Util.EXCEPTION_ERROR_ETC on other
	 * failures.
	 */
	public static synchronized int sendToAgent(int message, boolean waitReply) {
		int port = AgentNode.agent_port;
		if (port < 1 || port > 65535)
			return Util.NO_LISTENER;
		try {
			Socket socket = new Socket("localhost", port);
			try {
				socket.setSoTimeout(5000);
				new DataOutputStream(socket.getOutputStream()).writeInt(message);
				if (waitReply)
					returnMes = new DataInputStream(socket.getInputStream()).readInt();
			} finally {
				socket.close();
			}
			return Util.SUC_RUN_VALID_ETC;
		} catch (ConnectException e) {
			return Util.NO_LISTENER;
		} catch (Exception e) {
			e.printStackTrace();
			return Util.EXCEPTION_ERROR_ETC;
		}
	}

	/**
	 * The agent's last answer.
	 */
	public static int getReturnMes() {
		return returnMes;
	}
}
