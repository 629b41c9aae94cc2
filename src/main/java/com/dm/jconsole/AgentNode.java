package com.dm.jconsole;

import com.dm.jconsole.backup.SysPath;
import com.dm.jconsole.util.AgentMessenger;
import com.dm.jconsole.util.CmdExecuter;
import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.Util;
import com.dm.ui.DmAction;
import com.dm.ui.DmDefaultConsoleNode;
import com.dm.ui.SwingWorker;
import com.dm.util.ImageFactory;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * <p>
 * AgentNode manages the local DB agent: it starts and stops the agent and
 * periodically checks whether the agent is running to update its actions and
 * icon.
 */
public class AgentNode extends DmDefaultConsoleNode {
    private ResourceBundle bundle = JConsole.res;

    static InstanceNode dbNode = null;

    static String se = File.separator;

    public static String userDir = InstanceNode.dm_home + se + "dm" + se
            + "dmTools" + se + "JConsole" + se + "agent";

    /* jar包所在路径 */
    public static String JAgent_Path = userDir + File.separator + "JAgent.jar";

    /* 启动jar包的命令行参数 */
    public static String Agent_Start_Cmd = "-jar " + JAgent_Path;

    public static String AGENT_MAIN_CLASS = "com.dm.agent.serv.JAgentConsole";

    /* 记录服务端口的配置文件 */
    public static String Connection_File_Path = userDir + InstanceNode.se
            + "Connect.cfg";

    /* 日志文件路径 */
    public static String log_file_path = userDir + InstanceNode.se
            + "jagent.log";

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Runs during class initialization, and static fields initialize in textual order, so this
     * must stay below Connection_File_Path. It is read once and is -1 when the file is missing or
     * unreadable.
     */
    public static int agent_port = getAgentPort();

    /* 客户端向服务端发送消息:用于检测服务是否运行 */
    static final int SendToAgent_For_CheckAlive = 91;

    static final int SendToAgent_For_Stop = 90;

    private StartAgentAction startAction = null;

    private StopAgentAction stopAction = null;

    private AgentConfigNode configNode = null;

    private AgentLogNode logNode = null;

    private ImageIcon startIcon = null;

    private ImageIcon stopIcon = null;

    private final int checkPeriod = 3000;

    /**
     * A daemon timer, so the periodic check never keeps the JVM alive.
     */
    private Timer timer = new Timer(true);

    /**
     * Runs on the timer thread. State changes happen inside checkAgentRunningAndSetState, and this
     * task only logs a failed check.
     */
    private TimerTask checkTask = new TimerTask() {
        public void run() {
            int run = checkAgentRunningAndSetState();
            if (run == Util.EXCEPTION_ERROR_ETC) {
                Util
                        .sysOut("("
                                + dateFormat.format(new Date())
                                + ")exception on testing agent state!");
                return;
            }
        }
    };

    private void printCreateInfo() {
        Util
                .sysOut("print when create agent node__________________________________");
        Util.sysOut("Connection_File_Path    is: " + Connection_File_Path);
        Util.sysOut("JAgent_Path             is: " + JAgent_Path);
        Util.sysOut("log_file_path           is: " + log_file_path);
        Util.sysOut("agent_port              is: " + agent_port);
        Util
                .sysOut("__________________________________________________________");
    }

    /**
     * Construct an AgentNode with an instance node
     */
    public AgentNode(InstanceNode instanceNode) {
        super("AgentNode", JConsole.res);
        printCreateInfo();
        // Static, so the inner actions and child nodes use the instance node passed most recently.
        dbNode = instanceNode;
        startIcon = ImageFactory.getIcon("agentstart.png");
        stopIcon = ImageFactory.getIcon("agentstop.png");
        configNode = new AgentConfigNode(dbNode);
        logNode = new AgentLogNode(dbNode);
        startAction = new StartAgentAction();
        addAction(startAction);
        stopAction = new StopAgentAction();
        addAction(stopAction);
        // Both actions stay disabled until a check result is applied on the event thread.
        startAction.setEnabled(false);
        stopAction.setEnabled(false);
        addAllChildEtc();
    }

    public void addAllChildEtc() {
        // A synchronous first check. On an error both actions stay disabled until a later check
        // succeeds.
        int re = checkAgentRunningAndSetState();
        if (re == Util.EXCEPTION_ERROR_ETC) {
            startAction.setEnabled(false);
            stopAction.setEnabled(false);
        }

        addChild(configNode);
        addChild(logNode);

        // The first run is immediate, then every 3000 ms. A TimerTask can be scheduled only once,
        // so calling this method twice throws IllegalStateException.
        timer.schedule(checkTask, 0, checkPeriod);
    }

    /**
     * The file holds a line such as agent_port=9527, which gives 9527. A missing key or
     * non-numeric value makes parseInt throw, so the result is -1.
     */
    public static int getAgentPort() {
        int re = -1;
        FileInputStream in = null;
        try {
            if (!FileLocater.existFile(Connection_File_Path))
                return -1;
            in = new FileInputStream(Connection_File_Path);
            Properties property = new Properties();
            property.load(in);
            re = Integer.parseInt(property.getProperty("agent_port"));

            in.close();
            return re;
        } catch (Exception es) {
            es.printStackTrace();
            Util.sysOut("error on get agentport!");
            try {
                if (in != null)
                    in.close();
            } catch (Exception rt) {
                rt.printStackTrace();
                Util.sysOut("error on closing inputstream "
                        + Connection_File_Path);
            }
            return -1;
        }
    }

    /**
     * SUC_RUN_VALID_ETC (running) enables stop and shows the start icon. FAIL_STOP_INVALID_ETC
     * (stopped) enables start and shows the stop icon. Other values leave the node unchanged.
     * Called through invokeLater, so it runs on the event thread.
     */
    private void updateNodeState(int run) {
        if (run == Util.SUC_RUN_VALID_ETC
                || run == Util.FAIL_STOP_INVALID_ETC) {
            final boolean running = (run == Util.SUC_RUN_VALID_ETC);
            if (running) {
                stopAction.setEnabled(true);
                startAction.setEnabled(false);
                setNodeIcon(startIcon);
            } else {
                stopAction.setEnabled(false);
                startAction.setEnabled(true);
                setNodeIcon(stopIcon);
            }
        } else {
            return;
        }
    }

    /**
     * Last result applied to the node. Starting at -1 makes the first running or stopped result
     * always trigger an update.
     */
    int checkResult = -1;

    /**
     * this one test the agent using the agent messanger and accordingly sets
     * the state of the agent node and returns: Util.SUC_RUN_VALID_ETC when the agent runs,
     * Util.FAIL_STOP_INVALID_ETC when it does not, Util.EXCEPTION_ERROR_ETC when the check failed.
     */
    public synchronized int checkAgentRunningAndSetState() {
        int re = AgentMessenger.sendToAgent(SendToAgent_For_CheckAlive, true);
        int result = -1;
        if (re == Util.EXCEPTION_ERROR_ETC)
            return Util.EXCEPTION_ERROR_ETC;
        else if (re == Util.SUC_RUN_VALID_ETC)
            result = (AgentMessenger.getReturnMes() == SendToAgent_For_CheckAlive) ? Util.SUC_RUN_VALID_ETC
                    : Util.FAIL_STOP_INVALID_ETC;
        else if (re == Util.NO_LISTENER)
            result = Util.FAIL_STOP_INVALID_ETC;

        // Only a changed result is posted to the event thread, so icons and actions are not reset
        // every three seconds.
        if (checkResult == result)
            return checkResult;

        checkResult = result;
        // Applies whatever checkResult holds when it runs, which may be newer than the value set
        // here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateNodeState(checkResult);
            }

        });

        return checkResult;
    }

    class StartAgentAction extends DmAction {
        public StartAgentAction() {
            super("StartAgentAction", JConsole.res);
        }

        public void actionPerformed(ActionEvent e) {
            String javaPath;
            int re = -1;
            if (!configNode.isFilesExisted()) {
                return;
            }
            if (!configNode.isConfigValid()) {
                JOptionPane.showMessageDialog(dbNode.parentFrame, bundle
                        .getString("error.parameter.notEnough")
                        + "\n"
                        + bundle.getString("error.parameter.config"), bundle
                        .getString("error.parameter.invalid"),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            re = Util.showLoginDlg(dbNode.parentFrame, bundle
                    .getString("String.user.login"));

            if (re != JOptionPane.OK_OPTION)
                return;

            // Credentials are checked by a throwaway JDBC connection to dm.ini's PORT_NUM, closed in
            // finally. -1036 means a wrong user or password, and 6001 means the server is not
            // started. Other exceptions are printed and the launch still proceeds.
            Connection con = null;
            try {
                Class.forName("dm.jdbc.driver.DmDriver");
                con = DriverManager.getConnection(
                        "jdbc:dm://localhost:" + SysPath.getServerPort(),(String) Util.getData(Util.NAME),
                        (String) Util.getData(Util.PASS));
            } catch (SQLException e1) {
                if (e1.getErrorCode() == -1036) {
                     JOptionPane.showMessageDialog(dbNode.parentFrame, JConsole.res
                     .getString("error.invaliduserorpwd"),
                     JConsole.res.getString(
                     "Common.error"), JOptionPane.ERROR_MESSAGE);
                     return;
                } else if (e1.getErrorCode() == 6001) {
                    JOptionPane.showMessageDialog(dbNode.parentFrame, bundle
                            .getString("error.connect.notStart"), bundle
                            .getString("Common.error"),
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                e1.printStackTrace();
                return;
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (con != null) {
                    try {
                        con.close();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            javaPath = Util.getJavaExePath();

            String s = null;
            // The agent jar comes first, then the console's own class path, joined by the platform
            // separator (":" on Unix, ";" on Windows).
            String classpath = JAgent_Path
                    + System.getProperty("path.separator")
                    + System.getProperty("java.class.path");
            // With no located java executable, relies on "java" being on the PATH.
            if (javaPath == null) {
                s = "java -classpath " + classpath + " " + AGENT_MAIN_CLASS;
            } else {
                s = javaPath + " -classpath " + classpath + " "
                        + AGENT_MAIN_CLASS;
            }

            // One argument each, so paths with spaces stay whole. The password goes to the agent's
            // standard input, so that no process list shows it.
            String[] cmd = {javaPath == null ? "java" : javaPath, "-classpath", classpath,
                    AGENT_MAIN_CLASS, (String) Util.getData(Util.NAME)};

            System.out.println("start agent cmd:" + s + " " + Util.getData(Util.NAME));
            // The working directory is the parent of userDir, i.e. dm_home/dm/dmTools/JConsole.
            re = CmdExecuter.execCmd(cmd, (String) Util.getData(Util.PASS), false, new File(userDir)
                    .getParentFile());
            if (re == Util.EXCEPTION_ERROR_ETC) {
                JOptionPane.showMessageDialog(dbNode.parentFrame, bundle
                        .getString("error.server.start"), bundle
                        .getString("error.server.start1"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Polls up to 5 times, 2 s apart, about 10 s at most, on a worker thread, so the event
            // thread stays free. It stops once two running results are seen, not necessarily
            // consecutive. The message depends only on the last check.
            new SwingWorker() {
                public Object construct() {
                    int re = -1;
                    int flag = 0;
                    for (int i = 0; i < 5; i++) {
                        re = checkAgentRunningAndSetState();
                        if (re == Util.SUC_RUN_VALID_ETC)
                            flag++;
                        if (flag == 2)
                            break;
                        try {
                            Thread.sleep(2000);
                        } catch (Exception y) {
                        }
                    }
                    return new Integer(re);
                }

                public void finished() {
                    if (((Integer) get()).intValue() == Util.SUC_RUN_VALID_ETC) {
                        JOptionPane.showMessageDialog(dbNode.parentFrame, JConsole.res
                                .getString("status.startagent"), JConsole.res
                                .getString("title.startagent"),
                                JOptionPane.INFORMATION_MESSAGE);

                    } else {
                        JOptionPane.showMessageDialog(dbNode.parentFrame, JConsole.res
                                .getString("status.startagentfail"), JConsole.res
                                .getString("title.startagent"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }.start();
        }

    }

    class StopAgentAction extends DmAction {
        public StopAgentAction() {
            super("StopAgentAction", JConsole.res);
        }

        public void actionPerformed(ActionEvent e) {
            int re;
            // Stops only if the agent is not known to be down. A check error still sends the stop
            // message.
            if (checkAgentRunningAndSetState() == Util.FAIL_STOP_INVALID_ETC)
                return;

            re = AgentMessenger.sendToAgent(SendToAgent_For_Stop, false);
            if (re == Util.EXCEPTION_ERROR_ETC) {
                JOptionPane.showMessageDialog(dbNode.parentFrame, bundle
                        .getString("error.server.stop"), bundle
                        .getString("error.server.stop1"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Waits up to 5 checks, 2 s apart, for the agent to report stopped, on a worker thread,
            // so the event thread stays free.
            new SwingWorker() {
                public Object construct() {
                    int re = -1;
                    for (int i = 0; i < 5; i++) {
                        re = checkAgentRunningAndSetState();
                        if (re == Util.FAIL_STOP_INVALID_ETC) {
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception y) {
                        }
                    }
                    return new Integer(re);
                }

                public void finished() {
                    if (((Integer) get()).intValue() == Util.FAIL_STOP_INVALID_ETC) {
                        JOptionPane.showMessageDialog(dbNode.parentFrame, JConsole.res
                                .getString("status.stopagent"), JConsole.res
                                .getString("title.stopagent"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(dbNode.parentFrame, JConsole.res
                                .getString("status.stopagentfail"), JConsole.res
                                .getString("title.stopagent"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }.start();
        }
    }
}
