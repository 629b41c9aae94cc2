/*
 * Shows the instance's configuration file as a two-column name/value table and lets the user save,
 * discard or reset edits. Values are loaded from InstanceNode.Dbini_File_PATH into a
 * ConfigTableModel, edited through a TableWithCustomEditor with a ConfigTableEditor_dm4Ini, and
 * written back by the save action for the names in CONFIGS. The table's isEditSaved flag is the
 * shared unsaved-changes state: reset clears it and enables the save button, while save and cancel
 * set it again and disable that button. Leaving through setNodeStatus(2) or closing the parent
 * frame asks whether to save when edits are pending, then runs save or cancel.
 */
package com.dm.jconsole;

import com.dm.help.DmHelp;
import com.dm.jconsole.util.ConfigTableEditor_dm4Ini;
import com.dm.jconsole.util.ConfigTableModel;
import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.TableWithCustomEditor;
import com.dm.ui.DmAction;
import com.dm.ui.DmDefaultConsoleNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ConfigManagerNode extends DmDefaultConsoleNode {
  /**
   * Supplies the ResetAction label and the text of the save error dialog.
   */
  private ResourceBundle bundle = JConsole.res;
  InstanceNode dbNode = null;
  public static final String MEMORY_POOL = "MEMORY_POOL";
  public static final String BUFFER = "BUFFER";
  public static final String WORKER_THREADS = "WORKER_THREADS";
  public static final String MAX_SESSIONS = "MAX_SESSIONS";
  public static final String LOG_RECV_BUF_SIZE = "LOG_RECV_BUF_SIZE";
  public static final String LOG_BUF_POOL_SIZE = "LOG_BUF_POOL_SIZE";
  public static final String LOG_BUF_SIZE = "LOG_BUF_SIZE";
  public static final String LOG_SLOT_NUM = "LOG_SLOT_NUM";
  public static final String CTL_PATH1 = "CTL_PATH1";
  public static final String CTL_PATH2 = "CTL_PATH2";
  public static final String TEMP_DBS = "TEMP_DBS";
  public static final String TEMP_SIZE = "TEMP_SIZE";
  public static final String TEMP_PATH = "TEMP_PATH";
  public static final String SPIN_TIME = "SPIN_TIME";
  public static final String PORT_NUM = "PORT_NUM";
  public static final String DDL_AUTO_COMMIT = "DDL_AUTO_COMMIT";
  public static final String CHKPNT_INTERVAL = "CHKPNT_INTERVAL";
  public static final String LOGIN_FAIL_TIMES = "LOGIN_FAIL_TIMES";
  public static final String PWD_POLICY = "PWD_POLICY";
  public static final String FUNC_ERR_PROCESS = "FUNC_ERR_PROCESS";
  public static final String IGNORE_MUTATING_CHECK = "IGNORE_MUTATING_CHECK";
  public static final String PK_WITH_CLUSTER = "PK_WITH_CLUSTER";
  public static final String RESULT_SET_COUNT = "RESULT_SET_COUNT";
  public static final String SP_REBUILD = "SP_REBUILD";
  public static final String DYN_DDL_PERMIT = "DYN_DDL_PERMIT";
  public static final String WORK_THRD_STACK_SIZE = "WORK_THRD_STACK_SIZE";
  public static final String EXPR_N_LEVEL = "EXPR_N_LEVEL";
  public static final String ENABLE_ENCRYPT = "ENABLE_ENCRYPT";
  public static final String REMOTE_OSAUTH = "REMOTE_OSAUTH";
  public static final String ENABLE_AUDIT = "ENABLE_AUDIT";
  public static final String ENABLE_POLICY = "ENABLE_POLICY";
  public static final String ENABLE_OBJ_REUSE="ENABLE_OBJ_REUSE";
  /**
   * Row names, in the order passed to the table and to the model's read and write calls. The
   * static block below rewrites the second-to-last slot by position: with 32 entries, index 30 is
   * ENABLE_POLICY, and adding a name after it would move that slot.
   */
  public static final String[] CONFIGS={
    MEMORY_POOL,
    BUFFER,
    WORKER_THREADS,
    MAX_SESSIONS,
    LOG_RECV_BUF_SIZE,
    LOG_BUF_POOL_SIZE,
    LOG_BUF_SIZE,
    LOG_SLOT_NUM,
    CTL_PATH1,
    CTL_PATH2,
    TEMP_DBS,
    TEMP_SIZE,
    TEMP_PATH,
    SPIN_TIME,
    PORT_NUM,
    DDL_AUTO_COMMIT,
    CHKPNT_INTERVAL,
    LOGIN_FAIL_TIMES,
    PWD_POLICY,
    FUNC_ERR_PROCESS,
    IGNORE_MUTATING_CHECK,
    PK_WITH_CLUSTER,
    RESULT_SET_COUNT,
    SP_REBUILD,
    DYN_DDL_PERMIT,
    WORK_THRD_STACK_SIZE,
    EXPR_N_LEVEL,
    ENABLE_ENCRYPT,
    REMOTE_OSAUTH,
    ENABLE_AUDIT,
    ENABLE_POLICY,
    ENABLE_OBJ_REUSE
  };
  /**
   * Tooltip text per row, parallel to CONFIGS by index; each entry starts as the name itself and
   * entry i is replaced by bundle key tooltips.dbconfig.i in the constructor.
   */
  private String[] tooltips ={
    MEMORY_POOL,
    BUFFER,
    WORKER_THREADS,
    MAX_SESSIONS,
    LOG_RECV_BUF_SIZE,
    LOG_BUF_POOL_SIZE,
    LOG_BUF_SIZE,
    LOG_SLOT_NUM,
    CTL_PATH1,
    CTL_PATH2,
    TEMP_DBS,
    TEMP_SIZE,
    TEMP_PATH,
    SPIN_TIME,
    PORT_NUM,
    DDL_AUTO_COMMIT,
    CHKPNT_INTERVAL,
    LOGIN_FAIL_TIMES,
    PWD_POLICY,
    FUNC_ERR_PROCESS,
    IGNORE_MUTATING_CHECK,
    PK_WITH_CLUSTER,
    RESULT_SET_COUNT,
    SP_REBUILD,
    DYN_DDL_PERMIT,
    WORK_THRD_STACK_SIZE,
    EXPR_N_LEVEL,
    ENABLE_ENCRYPT,
    REMOTE_OSAUTH,
    ENABLE_AUDIT,
    ENABLE_POLICY,
    ENABLE_OBJ_REUSE
  };

  static{
    // Runs once when the class loads, so the change to the shared CONFIGS array applies to every
    // node created afterwards.
    File userDir=new File(System.getProperty("user.dir"));
    File p=new File(userDir.getParentFile(),"JPolicy");
    /*
     * file JPolicy is looked up in the parent of the working directory.
     * if file JPolicy not exist.remove ENABLE_POLICY config.
     */
    if(!p.exists()){
      // The slot becomes the text "null", not a null reference, while tooltips still holds
      // ENABLE_POLICY at index 30.
      CONFIGS[CONFIGS.length-2]="null";//mark a placeholder.
    }
  }
  private Vector rows = null;
  private JButton tableHolder=null;
  /**
   * Its isEditSaved flag is the unsaved-edits state that save, cancel, reset and both close
   * prompts read or write.
   */
  private TableWithCustomEditor configTable=null;
  private ConfigTableEditor_dm4Ini configEditor=null;
  private ConfigTableModel configModel=null;
  private JScrollPane scrollPane=null;
  private Vector columnNames;
  /**
   * Holds the save, cancel and reset buttons in that order; getComponent(0) is used throughout as
   * the save button.
   */
  private JPanel buttonPanel = new JPanel();
  private DmAction saveAction = new DmAction("saveEditAction", JConsole.res);
  private DmAction cancelAction = new DmAction("cancelEditAction", JConsole.res);
  /**
   * Builds the layout and wires the actions and the close prompt but loads no values; the table is
   * filled by setNodeStatus(1) or by cancel.
   */
  public ConfigManagerNode(InstanceNode instanceNode) {
    super("ConfigManagerNode", JConsole.res);
    dbNode = instanceNode;
    String temp_tip = null;
    try{
      //read tooltip from resource bundle
      for(int i=0;i<tooltips.length;i++){
        // ResourceBundle.getString throws when a key is missing, and the catch sits outside the
        // loop, so the first missing key ends the loop and every later tooltip keeps its plain
        // name.
        temp_tip = JConsole.res.getString("tooltips.dbconfig."+i);
        // A value of zero or one character is skipped, leaving the name as that row's tooltip.
        if(temp_tip==null||temp_tip.length()<2){
          continue;
        }
        tooltips[i]=temp_tip;
      }
    }catch(Exception exx){
      exx.printStackTrace();
    }
    configEditor=new ConfigTableEditor_dm4Ini(InstanceNode.parentFrame);
    // The table gets the row names and tooltips first, and the model is then built over that
    // table.
    configTable = new TableWithCustomEditor(configEditor,CONFIGS,tooltips);
    configModel = new ConfigTableModel(configTable);
    scrollPane=new JScrollPane(configTable);
    // Clears whatever content the superclass placed before laying out the table and the buttons.
    getContentPane().removeAll();
    getContentPane().setLayout(new BorderLayout());
    tableHolder = new JButton("");
    tableHolder.setBorder(null);
    // The scroll pane sits inside a borderless, empty-labelled button that fills the centre
    // region.
    tableHolder.add(scrollPane);
    getContentPane().add(tableHolder, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 6));
    buttonPanel.add(new JButton(saveAction));
    buttonPanel.add(new JButton(cancelAction));
    buttonPanel.add(new JButton(new ResetAction()));
    //set default state of buttonPanel
     buttonPanel.getComponent(0).setEnabled(false);

    // Hands the save button to the table as well as keeping it in the panel.
    configTable.addButton(buttonPanel.getComponent(0));

    saveAction.setActionListener(new AbstractAction() {
      public void actionPerformed(ActionEvent evt) {
        // Nothing to write when no edit is pending, so repeated clicks or prompts do no file work.
        if (configTable.isEditSaved == true) {
          return;
        }
        try {
          // Stopping the active cell editor commits a value still being typed before the write; a
          // failure here is only printed and the write in finally still runs.
          if (configTable != null && configTable.getCellEditor() != null)
            configTable.getCellEditor().stopCellEditing();
        }
        catch (Exception exx) {
          exx.printStackTrace();
        }
        finally {
          try{
            if (configTable.isEditSaved == false) {
              // Writes the rows named in CONFIGS back to the file; if this throws, the catch below
              // leaves isEditSaved false and the save button as it was, so the user can try again.
              configModel.writeModelToFile(InstanceNode.Dbini_File_PATH,CONFIGS);
              //修改了控制文件路径，需要同步复制原控制文件到新的控制文件路径
              if(configEditor.ctlPathChanged){
                // Control files are copied only when the editor recorded a destination, each
                // from its own path.
                if(configEditor.ctlDestinationPath!=null){
                  // Each control file keeps a fixed name under the new folder, e.g. a destination
                  // of /data/ctl gives /data/ctl/dm_log.ctl; an exception in any copy skips the
                  // flag reset and isEditSaved below, so a retry rewrites the file and repeats all
                  // four copies.
                  String dest=configEditor.ctlDestinationPath;
                  //copy control files.
                  FileLocater.recoveryFile(InstanceNode.Ctl_Logfile_Path,
                                           dest+File.separator+"dm_log.ctl");
                  FileLocater.recoveryFile(InstanceNode.Ctl_Devfile_Path,
                                           dest+File.separator+"dm_dev.ctl");
                  FileLocater.recoveryFile(InstanceNode.Ctl_Dbfile_Path,
                                           dest+File.separator+"dm_db.ctl");
                  FileLocater.recoveryFile(InstanceNode.Ctl_Bakfile_Path,
                                           dest+File.separator+"dm_bak.ctl");
                }
                // Copied once: later saves leave the new folder's files alone.
                configEditor.ctlPathChanged = false;
                configEditor.ctlDestinationPath = null;
              }
            }

            // Reached only when the write and any copies succeeded.
            configTable.isEditSaved = true;
            buttonPanel.getComponent(0).setEnabled(false);
          }catch(Exception ex){
            ex.printStackTrace();
            JOptionPane.showMessageDialog(
                        null,
                        bundle.getString("error.save.config"),
                        bundle.getString("Common.error"),
                        JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    });
    cancelAction.setActionListener(new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
          // Discards pending edits: marks them saved, forgets any control-path change so a later
          // save copies nothing, and reloads every value from the file.
          configTable.isEditSaved = true;
          configEditor.ctlPathChanged = false;
          configEditor.ctlDestinationPath = null;
          // columnNames is read when the action runs; it is assigned below, after this listener is
          // created, but before any click can reach it.
          configModel.readFileToModel(InstanceNode.Dbini_File_PATH,columnNames, CONFIGS);
          buttonPanel.getComponent(0).setEnabled(false);
        }
      });

    // Header labels for the two columns, passed to each readFileToModel call.
    columnNames = new Vector();
    columnNames.add(JConsole.res.getString("column.ConfigManagerNode.configname"));
    columnNames.add(JConsole.res.getString("column.ConfigManagerNode.configvalue"));
    configTable.setModel(configModel);
    // Single-cell selection only; whole rows and columns cannot be selected.
    configTable.getSelectionModel().setSelectionMode(
        ListSelectionModel.SINGLE_SELECTION);
    configTable.setRowSelectionAllowed(false);
    configTable.setColumnSelectionAllowed(false);
    configTable.setCellSelectionEnabled(true);
    // Registers on the shared parent frame, so closing it prompts about unsaved edits here
    // whichever node is showing.
    InstanceNode.parentFrame.addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent evt){
        if(configTable.isEditSaved){
          return;
        }
        String msg = JConsole.res.getString("status.saveinputornot");
        // Any answer other than YES, including closing the dialog (CLOSED_OPTION), runs cancel and
        // reloads the file, dropping the edits.
        int r = JOptionPane.showConfirmDialog(InstanceNode.parentFrame,msg+'?',msg,JOptionPane.YES_NO_OPTION);
        if(r==JOptionPane.YES_OPTION){
          //must commit edit before saving data
          saveAction.actionPerformed(new ActionEvent(this, 0, ""));
        }else{
          cancelAction.actionPerformed(new ActionEvent(this,0,""));
        }
      }
    });

    //add help link
    try{
      initHelp();
    }catch(Throwable thrx){
      thrx.printStackTrace();
    }
  }
  /**
   * Binds the same help id to the table area and the button bar; the constructor catches any
   * Throwable from here so help setup cannot stop the node being built.
   */
  void initHelp(){
      DmHelp.enableHelpKey(this.scrollPane,"com.dm.jconsole.ConfigManagerNode");
      DmHelp.enableHelpKey(this.buttonPanel,"com.dm.jconsole.ConfigManagerNode");
  }
  /**
   * Called with 1 to load the table from the configuration file and with 2 to ask about unsaved
   * edits; any other value does nothing.
   */
  public void setNodeStatus(int s){
    if(s==1){
      //表格内容从文件中读取
      this.configModel.readFileToModel(InstanceNode.Dbini_File_PATH,
          this.columnNames,CONFIGS);
    }else if(s==2){
      //如果还没保存,则询问之
      if(this.configTable.isEditSaved){
        return;
      }
      String msg = JConsole.res.getString("status.saveinputornot");
      // Same prompt as on window close: YES saves, any other answer, a closed dialog included,
      // cancels and reloads.
      int r = JOptionPane.showConfirmDialog(InstanceNode.parentFrame,msg+'?',msg,JOptionPane.YES_NO_OPTION);
      if(r==JOptionPane.YES_OPTION){
        //must commit edit before saving data
        this.saveAction.actionPerformed(new ActionEvent(this, 0, ""));
      }else{
        this.cancelAction.actionPerformed(new ActionEvent(this,0,""));
      }
    }
  }
  /**
   * Restores each known setting to a fixed default in the table only; nothing reaches the file
   * until save is pressed.
   */
  class ResetAction extends AbstractAction {

    ResetAction() {
      // The label comes from bundle key String.default.text.
      putValue(Action.NAME, bundle.getString("String.default.text"));
    }

    public void actionPerformed(ActionEvent evd) {
      //restore table to default values
      int nrow = configTable.getRowCount();
      String cfgName = null;
      // Open editing is cancelled, not stopped, before the loop, so a value still being typed is
      // not committed.
      configEditor.fireEditingCanceled();
      for(int i=0; i<nrow; i++){
        // Names are matched after trimming and ignoring case, and values are compared as strings,
        // so "030" against a default of "30" counts as different and is rewritten. Rows whose
        // names match no branch keep their values.
        cfgName = configTable.getValueAt(i,0).toString().trim();
        //config param only have default value to be reset
        if(cfgName.equalsIgnoreCase(MEMORY_POOL)){
          if(! configTable.getValueAt(i,1).toString().equals("30")){
            // Example: a MEMORY_POOL cell holding 50 becomes 30 and marks the table unsaved, while
            // one already holding 30 is left untouched.
            configTable.setValueAt("30",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(BUFFER)){
          if(! configTable.getValueAt(i,1).toString().equals("5000")){
            configTable.setValueAt("5000",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(WORKER_THREADS)){
          if(! configTable.getValueAt(i,1).toString().equals("4")){
            configTable.setValueAt("4",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(MAX_SESSIONS)){
          if(! configTable.getValueAt(i,1).toString().equals("100")){
            configTable.setValueAt("100",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(LOG_BUF_POOL_SIZE)){
          if(! configTable.getValueAt(i,1).toString().equals("16")){
            configTable.setValueAt("16",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(LOG_BUF_SIZE)){
          if(! configTable.getValueAt(i,1).toString().equals("2048")){
            configTable.setValueAt("2048",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(CTL_PATH1)
                ||cfgName.equalsIgnoreCase(CTL_PATH2)
                ||cfgName.equalsIgnoreCase(TEMP_PATH)){
          //path settings are left unchanged
        }
        else if(cfgName.equalsIgnoreCase(TEMP_DBS)){
          if(! configTable.getValueAt(i,1).toString().equals("2") ){
              configTable.setValueAt("2",i,1);
              configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(SPIN_TIME)){
          if(!configTable.getValueAt(i,1).toString().equals("4000")){
            configTable.setValueAt("4000",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(PORT_NUM)){
          if(!configTable.getValueAt(i,1).toString().equals("12345")){
            configTable.setValueAt("12345",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(LOGIN_FAIL_TIMES)){
          if(!configTable.getValueAt(i,1).toString().equals("3")){
            configTable.setValueAt("3",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(PWD_POLICY)||
                cfgName.equalsIgnoreCase(DDL_AUTO_COMMIT) ){
          // PWD_POLICY and DDL_AUTO_COMMIT share the default 2.
          if(!configTable.getValueAt(i,1).toString().equals("2")){
            configTable.setValueAt("2",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(CHKPNT_INTERVAL)){
          if(!configTable.getValueAt(i,1).toString().equals("1800")){
            configTable.setValueAt("1800",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(RESULT_SET_COUNT)){
          if(!configTable.getValueAt(i,1).toString().equals("128")){
            configTable.setValueAt("128",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(LOG_RECV_BUF_SIZE)||
                cfgName.equalsIgnoreCase(LOG_SLOT_NUM)){
          // LOG_RECV_BUF_SIZE and LOG_SLOT_NUM share the default 16, the same value
          // LOG_BUF_POOL_SIZE gets above.
          if(!configTable.getValueAt(i,1).toString().equals("16")){
            configTable.setValueAt("16",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(PK_WITH_CLUSTER)||
                cfgName.equalsIgnoreCase(SP_REBUILD)||
                cfgName.equalsIgnoreCase(DYN_DDL_PERMIT)||
                cfgName.equalsIgnoreCase(IGNORE_MUTATING_CHECK)||
                cfgName.equalsIgnoreCase(FUNC_ERR_PROCESS)||
                cfgName.equalsIgnoreCase(TEMP_SIZE)||
                cfgName.equalsIgnoreCase(ENABLE_POLICY)||
                cfgName.equalsIgnoreCase(ENABLE_AUDIT)||
                cfgName.equalsIgnoreCase(REMOTE_OSAUTH)||
                cfgName.equalsIgnoreCase(ENABLE_ENCRYPT)||
                cfgName.equalsIgnoreCase(ENABLE_OBJ_REUSE)
          ){
          // Every name in this group resets to 0, ENABLE_POLICY included when its row carries that
          // name.
          if(!configTable.getValueAt(i,1).toString().equals("0")){
            configTable.setValueAt("0",i,1);
            configTable.isEditSaved=false;
          }
        }
        else if(cfgName.equalsIgnoreCase(WORK_THRD_STACK_SIZE)){
          if(!configTable.getValueAt(i,1).toString().equals("512")){
            configTable.setValueAt("512",i,1);
            configTable.isEditSaved=false;
          }
        }//WORK_THRD_STACK_SIZE
        else if(cfgName.equalsIgnoreCase(EXPR_N_LEVEL)){
          if(!configTable.getValueAt(i,1).toString().equals("2000")){
            configTable.setValueAt("2000",i,1);
            configTable.isEditSaved=false;
          }
        }
      }
      // The save button is enabled whenever the flag is false after the loop, which also covers
      // edits left pending from before the reset; if every value was already at its default and
      // nothing was pending, the button keeps its state.
      if(configTable.isEditSaved==false)
        buttonPanel.getComponent(0).setEnabled(true);
    }
  }
}
