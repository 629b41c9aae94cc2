/*
 * Shows the agent's log file AgentNode.log_file_path read-only in a text area, with Refresh and
 * Clear available both as buttons and as node actions. Refresh and setNodeStatus(1) call
 * updateLog, which reads the whole file into the area after offering to create or locate it when
 * it is missing. Clear empties the area and truncates the file to zero length.
 */
package com.dm.jconsole;

import com.dm.help.DmHelp;
import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.Util;
import com.dm.ui.DmDefaultConsoleNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AgentLogNode extends DmDefaultConsoleNode{

private  ResourceBundle resources =  JConsole.res;
/**
 * Static but overwritten by each constructor, so all instances use the latest InstanceNode for
 * dialogs.
 */
static InstanceNode dbNode = null;
JTextArea logTextArea = null;
JScrollPane logScrollPane = null;
JPanel buttonPanel = null;

public AgentLogNode(InstanceNode instanceNode){
    super("AgentLogNode",JConsole.res);
    this.dbNode = instanceNode;

    getContentPane().removeAll();
    getContentPane().setLayout(new BorderLayout());

    logTextArea = new JTextArea();
    logScrollPane = new JScrollPane(logTextArea);

    getContentPane().add(logScrollPane, BorderLayout.CENTER);
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 6));

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    class ClearAction extends AbstractAction {
        ClearAction() {
            putValue(Action.NAME, resources.getString("String.file.clear"));
        }
        public void actionPerformed(ActionEvent e) {
            // The area is cleared before the truncation, so if the file cannot be opened the area
            // is still empty while the file keeps its content.
            logTextArea.setText("");
            try{
              FileOutputStream file = new FileOutputStream(AgentNode.log_file_path);
              file.close();
            }catch(Exception ty){
              ty.printStackTrace();
            }
        }
    }
    JButton clearButton = new JButton(new ClearAction());

    class RefreshAction extends AbstractAction {
        RefreshAction() {
            putValue(Action.NAME, resources.getString("String.refresh.text"));
        }
        public void actionPerformed(ActionEvent e) {
            setNodeStatus(1);
        }
    }
    JButton refreshButton = new JButton(new RefreshAction());

    buttonPanel.add(refreshButton);
    buttonPanel.add(clearButton);
    // Separate action instances are registered with the node, apart from those wired to the
    // buttons.
    addAction(new RefreshAction());
    addAction(new ClearAction());


    try{
        initHelp();
    }catch(Throwable t){
        t.printStackTrace();
    }

  }

  void initHelp(){

        DmHelp.enableHelpKey(logScrollPane, "com.dm.jconsole.AgentLogNode");
        DmHelp.enableHelpKey(buttonPanel, "com.dm.jconsole.AgentLogNode");

  }


   public synchronized void setNodeStatus(int status){
       // Only status 1 reloads the log; every other status is ignored.
       switch (status){

               case 1:
                       this.updateLog();
                       break;
               default:
                       break;
      }
  }
  public void updateLog(){
      BufferedReader infile=null;
      try{
         if (!FileLocater.existFile(AgentNode.log_file_path)){
              // if the log file is not there
              String[] op={resources.getString("Common.new"),resources.getString("String.pos.appoint"),resources.getString("Common.Cancel")};
              // Option indices are 0 New, 1 choose a location, 2 Cancel. Closing the dialog
              // returns -1, matches no branch, and the read below then fails and shows the error
              // message.
              int re = JOptionPane.showOptionDialog(dbNode.parentFrame,
              (resources.getString("String.path.text")+AgentNode.log_file_path+"\n"
              +resources.getString("error.logFile.notExist")+"\n"
              +resources.getString("String.create.newLogfile")),
              resources.getString("error.log.notFound"),
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE,null,op,op[0]);
              if (re==2) return;
              if (re==1){
                // Only a null result (no choice made) stops here; otherwise reading continues at
                // AgentNode.log_file_path.
                String f = FileLocater.locateFilePath(AgentNode.log_file_path,null,dbNode.parentFrame,true);
                if (f == null ) return;
              }
              if (re==0){
                // Creates an empty log and returns without reading, so the area keeps its previous
                // text.
                FileOutputStream out = new FileOutputStream(AgentNode.log_file_path);
                out.close();
                return;
              }
          }
          File file = new File(AgentNode.log_file_path);
          infile = new BufferedReader(new FileReader(file));
          StringBuffer s = new StringBuffer();
          String line = null;
          while((line=infile.readLine())!=null){
            s.append(line);
            // readLine strips the original line endings, so each line, including the last, gets
            // "\r\n".
            s.append("\r\n");
          }
          logTextArea.setEditable(false);
          logTextArea.setText(s.toString());
          logTextArea.validate();
          // Closed here only on success; the catch block closes the reader on failure.
          infile.close();
     }
     catch (Exception es) {
       // On any failure the text area keeps its previous content, the reader is closed and the
       // failure is shown.
       try{
         // On any failure the area keeps its previous content; the reader is closed if it was
         // opened.
         if (infile!=null) infile.close();
       }
       catch (Exception g) {
         Util.sysOut("error on closing file:"+AgentNode.log_file_path);
         g.printStackTrace();
       }
       es.printStackTrace();
       // The same "log not found" message is shown for any failure, including a read error on a
       // file that exists.
       JOptionPane.showMessageDialog(dbNode.parentFrame, resources.getString("String.path.text")+AgentNode.log_file_path
           +"\n"+resources.getString("error.logFile.notExist"), resources.getString("error.log.notFound"), JOptionPane.ERROR_MESSAGE);
     }

  }
}
