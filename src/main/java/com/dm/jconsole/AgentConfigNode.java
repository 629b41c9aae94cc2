/*
 * Shows the agent's connection and e-mail settings as a name/value table, loaded from and saved to
 * AgentNode.Connection_File_Path. The constructor builds the table with a custom cell editor, a
 * save button and a cancel button, and hooks the parent frame's closing event. setNodeStatus
 * drives loading. Status 1 first makes sure the file exists, offering to create it with empty
 * values, status 0 loads directly, and status 2 offers to save unsaved edits. The table's
 * isEditSaved flag is the shared state. Cancel and a successful save set it true, and the close
 * and status-2 prompts appear only while it is false.
 */
package com.dm.jconsole;

import com.dm.help.DmHelp;
import com.dm.jconsole.util.ConfigTableEditor_agentConCfg1;
import com.dm.jconsole.util.ConfigTableModel;
import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.PropsMaster;
import com.dm.jconsole.util.TableWithCustomEditor;
import com.dm.ui.DmAction;
import com.dm.ui.DmDefaultConsoleNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class AgentConfigNode extends DmDefaultConsoleNode{
  /**
   * Static but assigned in every constructor, so the most recently built node's InstanceNode is
   * the one all instances use.
   */
  static InstanceNode dbNode = null;
  // the following values refers to the index of the config names in the CONFIGS array
  public final static int DM4_SERVER=0;
  public final static int DM4_PORT=1;
  public final static int AGENT_PORT=2;
  public final static int EMAIL_SMTP=3;
  public final static int EMAIL_USERNAME=4;
  public final static int EMAIL_PASSWORD=5;
  public final static int EMAIL_ADDRESS=6;
  public final static int EMAIL_SHOWNAME=7;

  private  ResourceBundle resources =  JConsole.res;

  /**
   * Entry order must match the index constants above. These strings are the property keys written
   * to and read from the config file.
   */
  public static final String[] CONFIGS = {"dm_server","dm_port","agent_port","email_smtp","email_username","email_password","email_address","email_showname"};
  /**
   * Starts as the raw key names; the constructor replaces an entry with its localized tooltip only
   * when the text is longer than one character.
   */
  public String[] ToolTipText_Config  = {"dm_server","dm_port","agent_port","email_smtp","email_username","email_password","email_address","email_showname"};

  private TableWithCustomEditor configTable=null;
  public ConfigTableModel configTableModel=null;

  JScrollPane sp_connectTable=null;

  private Vector columnNames;

  private JPanel buttonPanel = new JPanel();

  /**
   * Package-visible because the window-closing prompt and setNodeStatus(2) call its
   * actionPerformed directly, as well as the save button.
   */
  DmAction confirmEditAction = new DmAction("saveEditAction",JConsole.res);
  private DmAction cancelEditAction = new  DmAction("cancelEditAction",JConsole.res);

  public AgentConfigNode(InstanceNode instanceNode){
    super("AgentConfigNode",JConsole.res);
    this.dbNode = instanceNode;

    String tipText = null;
    // The try surrounds the whole loop, so a missing key (getString throws) stops it. If
    // "tooltips.agentconfig.3" is absent, entries 3 to 7 keep their key names.
    try {
      for(int i=0;i<this.ToolTipText_Config.length;i++){
         tipText = JConsole.res.getString("tooltips.agentconfig."+i);
         if (tipText!=null && tipText.length()>1)
         this.ToolTipText_Config[i] = tipText;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // table with a custom config cell editor
    this.configTable = new TableWithCustomEditor(new ConfigTableEditor_agentConCfg1(dbNode.parentFrame),CONFIGS,ToolTipText_Config);

    this.configTableModel= new ConfigTableModel(configTable);

    this.sp_connectTable = new JScrollPane(configTable);

    getContentPane().removeAll();
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(sp_connectTable, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 6));
    this.buttonPanel.add(new JButton(confirmEditAction));
    this.buttonPanel.add(new JButton(cancelEditAction));

   this.confirmEditAction .setActionListener(new AbstractAction(){
     public void actionPerformed(ActionEvent e) {
          // Nothing unsaved means no restart notice and no file write.
          if (configTable.isEditSaved==true) return;
          // The restart notice is shown before writing, so it appears even when the write then
          // fails.
          JOptionPane.showMessageDialog(JConsole.cf,resources.getString("message.need.restart"),"JConsole",JOptionPane.INFORMATION_MESSAGE);
          try {
           // Commits any value still being typed into the model so it is included in the file; a
           // failure here is only printed and saving continues.
           configTable.getCellEditor(0,0).stopCellEditing();
          }
          catch (Exception e4) {
           e4.printStackTrace();
          }
          finally {
           // The flag is checked again after editing has been stopped, just before writing.
           if (!configTable.isEditSaved){
              try {
               configTableModel.writeModelToFile(AgentNode.Connection_File_Path,CONFIGS);
              }
              catch (Exception t){
               // The edit stays unsaved, so saving can be tried again.
               t.printStackTrace();
               JOptionPane.showMessageDialog(JConsole.cf,resources.getString("error.save.agentConfig"),
                   resources.getString("Common.error"),JOptionPane.ERROR_MESSAGE);
               return;
              }
           }
           // Also reached when no write was needed. A failed write returns above, so the flag
           // stays false.
           configTable.isEditSaved = true;
          }

       }
    });

   this.cancelEditAction .setActionListener(new AbstractAction(){
     public void actionPerformed(ActionEvent e) {

       // Marks the edits as handled, then overwrites the table with the file's contents,
       // discarding any unsaved changes.
       configTable.isEditSaved = true;
       configTableModel.readFileToModel( AgentNode.Connection_File_Path,columnNames,CONFIGS);

    }
  });



  // Header names for the two columns, passed to every readFileToModel call; they are filled in
  // before any button can be pressed.
  columnNames = new Vector();
  columnNames.add(JConsole.res.getString("column.ConfigManagerNode.configname"));
  columnNames.add(JConsole.res.getString("column.ConfigManagerNode.configvalue"));

  configTable.setModel(configTableModel);

  // Lets the user select one cell at a time instead of whole rows or columns.
  ListSelectionModel rowSM = configTable.getSelectionModel();
  rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  configTable.setRowSelectionAllowed(false);
  configTable.setColumnSelectionAllowed(false);
  configTable.setCellSelectionEnabled(true);


  // Every constructed node adds its own listener to the parent frame.
  dbNode.parentFrame.addWindowListener(
          new WindowAdapter(){
            public void windowClosing(WindowEvent ev){
                  if (configTable.isEditSaved) return;
                  String saveit = JConsole.res.getString("status.saveinputornot");
                  int i = JOptionPane.showConfirmDialog(dbNode.parentFrame,saveit+"?",saveit,JOptionPane.YES_NO_OPTION);

                  if (i==JOptionPane.YES_OPTION){

                         confirmEditAction.actionPerformed(new ActionEvent(this, 0, ""));

                  }
                  else {

                         cancelEditAction.actionPerformed(new ActionEvent(this, 0, ""));
                  }
            }
          }
   );



   // Catches Throwable so that a problem in the help system cannot abort building the node.
   try{
        initHelp();
   }catch(Throwable t){
        t.printStackTrace();
   }




  }


  void initHelp(){

        DmHelp.enableHelpKey(sp_connectTable, "com.dm.jconsole.AgentConfigNode");
        DmHelp.enableHelpKey(buttonPanel, "com.dm.jconsole.AgentConfigNode");


  }

  //方法用来判断文件是否存在
  public boolean isFilesExisted(){
    // Returns true if the file exists or the user chose to create it. Returns false when Cancel
    // is pressed or the file could not be created.
    if (FileLocater.existFile(AgentNode.Connection_File_Path)){
      return true;
    }
    // if the config file is not there
    String[] op={resources.getString("Common.new"),resources.getString("Common.Cancel")};

    // Custom labels: index 0 is New and index 1 is Cancel.
    int re = JOptionPane.showOptionDialog(dbNode.parentFrame,
    (resources.getString("String.path.text")+AgentNode.Connection_File_Path+"\r\n"
    +resources.getString("error.file.notExist")
    +resources.getString("error.file.lost")
    +"\r\n"+resources.getString("String.create.new")),
    resources.getString("error.file.notFound"),
    JOptionPane.OK_CANCEL_OPTION,
    JOptionPane.QUESTION_MESSAGE,null,op,op[0]);

    // Only Cancel returns false. Closing the dialog gives CLOSED_OPTION (-1), which falls through
    // and creates the file.
    if (re==1) return false;
    try {

      // Opening and closing the stream creates an empty file, or truncates an existing one, before
      // the blank settings are saved to it.
      FileOutputStream out = new FileOutputStream(AgentNode.Connection_File_Path);
      out.close();
      //为每个配置项写入空值
      Properties prop = new Properties();
      for (int i=0;i<this.CONFIGS.length;i++){
        prop.put(this.CONFIGS[i],"");
      }

      PropsMaster.saveProps(prop,AgentNode.Connection_File_Path,false);
      return true;
    }
    catch (Exception y) {
      y.printStackTrace();
      JOptionPane.showMessageDialog(dbNode.parentFrame,resources.getString("String.path.text")+AgentNode.Connection_File_Path
          +"\r\n"+resources.getString("error.file.notExist"),resources.getString("Common.error"),JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

/**
 * Returns false for an empty table or for any row whose value column is null or "". For example,
 * three rows with row 2 empty give false. Every row is scanned, with no early exit.
 */
boolean isConfigValid(){
    if (this.configTableModel.getRowCount()==0) return false;
    boolean re = true;
    for (int i=0;i< this.configTableModel.getRowCount();i++){
      //desp at col=0;
      String s = (String)this.configTableModel.getValueAt(i,1);

      if (s==null){
        re = false;
      }
      else if (s.equals("")){
        re = false;
      }
    }
    return re;
  }


  /**
   * Status 0 and 1 both reload the table, but 1 first makes sure the file exists and returns
   * without loading if the user cancels. Status 2 only offers to save, and other values do
   * nothing.
   */
  public synchronized void setNodeStatus(int status){
       if (status==1){
               if (!isFilesExisted()){
                 return;
               }
               this.configTableModel.readFileToModel( AgentNode.Connection_File_Path,columnNames,CONFIGS);
             }
       if (status==0){
         this.configTableModel.readFileToModel( AgentNode.Connection_File_Path,columnNames,CONFIGS);
       }
       // The prompt appears only when there are unsaved edits; "yes" runs the save path and
       // anything else reloads from file.
       if (status==2 && !this.configTable.isEditSaved) {
               String saveit = JConsole.res.getString("status.saveinputornot");
               int i = JOptionPane.showConfirmDialog(dbNode.parentFrame,saveit+"?",saveit,JOptionPane.YES_NO_OPTION);
                   if (i==JOptionPane.YES_OPTION){

                   confirmEditAction.actionPerformed(new ActionEvent(this, 0, ""));

                  }
                  else {
                   cancelEditAction.actionPerformed(new ActionEvent(this, 0, ""));
                  }
       }
  }




}
