/*
 * Modal dialog for viewing and changing the default backup directory of one database. While
 * building the UI it reads the current directory through BackupDLL.dll_bak_dir_get into a
 * BackupData buffer and shows it in pathT. The user edits the text or picks a folder with the
 * browse button. OK validates the text and passes it to dll_bak_dir_set, and the dialog closes
 * only when that call returns 1. Cancel, or Escape on the field or either button, closes it
 * without saving.
 */
package com.dm.jconsole.backup;

import com.dm.help.DmHelp;
import com.dm.jconsole.JConsole;
import com.dm.ui.DmUI;
import com.dm.util.DmUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SetDefaultBakPathDlg extends JDialog
{
  private static ResourceBundle bundle = JConsole.res;
  
  /**
   * Buffer that dll_bak_dir_get fills; its bytes are trimmed of blanks and NULs before they are
   * shown.
   */
  BackupData path = new BackupData();
  
  String currentP=null;

  /**
   * Sent as default-charset bytes to both BackupDLL calls to name the database whose directory is
   * read or written.
   */
  private String dbName ="";

  public static final int OK_SELECT =0;
  public static final int CANCEL_SELECT =1;
  public JTextField pathT = new JTextField(); 
  private JPanel mainPanel = new JPanel(new BorderLayout());
  private JPanel pathPanel = new JPanel(new BorderLayout());
  private JLabel pathLabel ;

  private JPanel buttonPanel = new JPanel(new BorderLayout());
  private JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
  private JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  private JPanel northPanel = new JPanel();
  private JPanel unusedPanel = new JPanel();
  private JPanel westPanel = new JPanel();
  private JPanel eastPanel = new JPanel();
  private JPanel centerPanel = new JPanel(new BorderLayout());
  
  final JFileChooser fileChooser = new JFileChooser();
  private JButton browseButton = new JButton("...");
    
  private int selectType = -1;

  public SetDefaultBakPathDlg(String dbName)
  {
    // Modal, with the console frame as owner.
    super(JConsole.cf,"JConsole",true);
    this.dbName = dbName;
    // A failure while building the UI is only printed; the dialog is still centred and packed.
    try
    {
      // 初始化用户界面
      initUi();
      DmHelp.enableHelpKey(getRootPane(),"setBakPath");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    DmUI.centerWindow(this);
    pack();
  }

  private void initUi() throws Exception
  {
    this.setResizable(false);
    // The content pane itself becomes mainPanel, replacing the panel made in the field
    // initializer.
    mainPanel = (JPanel)getContentPane();
    // pack at the end of the constructor sizes the window from this preferred size.
    mainPanel.setPreferredSize(new Dimension(300, 80));
    mainPanel.add(northPanel, BorderLayout.NORTH);
    mainPanel.add(eastPanel, BorderLayout.EAST);
    mainPanel.add(westPanel, BorderLayout.WEST);
    mainPanel.add(centerPanel, BorderLayout.CENTER);
    pathLabel = new JLabel(bundle.getString("string.dir.put"));
    
    centerPanel.add(pathPanel, BorderLayout.CENTER);
    
    centerPanel.add(buttonPanel, BorderLayout.SOUTH);
    
    pathPanel.add(pathLabel, BorderLayout.WEST);
    pathPanel.add(pathT, BorderLayout.CENTER);
    pathPanel.add(browseButton, BorderLayout.EAST);
    
    // This runs once in initUi, so the directory is read only when the dialog is built.
    BackupDLL.dll_bak_dir_get(dbName.getBytes(),dbName.getBytes().length,path);
    pathT.setText((new String(path.getByteArray())).trim());
    
    browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // 设置缺省值
        String backPathName = pathT.getText();
        File backPath = null;
        // Empty or relative text makes the chooser start in DM_HOME/dmData; for example "bak"
        // opens DM_HOME/dmData, while "/data/bak" opens at that path.
        if(backPathName == null || backPathName.length() ==0){
          backPathName = DmUtil.getDM_HOME()+File.separator+"dmData";
          backPath = new File(backPathName);
        }else {
          backPath = new File(backPathName);
          if(!backPath.isAbsolute()){
            backPathName = DmUtil.getDM_HOME()+File.separator+"dmData";
            backPath = new File(backPathName);
          }
        }
        fileChooser.setCurrentDirectory(backPath);
        fileChooser.setDialogTitle(bundle.getString("string.dir.put"));
        int result = fileChooser.showDialog(SetDefaultBakPathDlg.this,
                                        bundle.getString("Common.OK"));

        if (result == JFileChooser.APPROVE_OPTION)
        {
          // The chosen folder replaces the text as an absolute path; nothing is saved until OK.
          pathT.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
      }
  });
    buttonPanel.add(leftPanel, BorderLayout.WEST);
    buttonPanel.add(rightPanel, BorderLayout.CENTER);
    rightPanel.add(okButton,null);
    rightPanel.add(cancelButton,null);

    okButton.setText(bundle.getString("Common.OK"));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onOk();
      }
    });
    cancelButton.setText(bundle.getString("Common.Cancel"));
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onCancel();
      }
    });

    pathT.setPreferredSize(new Dimension(120,23));

    // Enter and Escape on the text field and on the OK button act like OK and Cancel, so the
    // dialog works from the keyboard.
    pathT.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          onCancel();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          onOk();
        }
      }
    });

    okButton.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
          onCancel();
        }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          onOk();
        }
      }
    });
 
    cancelButton.addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        // On the Cancel button, Enter also cancels, matching the button that has focus.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          onCancel();
        }
      }
    });
    
  }

  // 按下确定键
  private void onOk()
  {
      // Checks run in order: empty, contains a space, not absolute. The first that fails shows its
      // message and keeps the dialog open; for example "D:\my bak" is rejected for its space
      // before absoluteness is tested.
      String dirName = pathT.getText();
      // 判定路径的合法性
      if (dirName == null || dirName.length() == 0){
        JOptionPane.showMessageDialog(this,
          bundle.getString("Message.SetDefBakDir.1"),
          bundle.getString("Common.message"),
          JOptionPane.INFORMATION_MESSAGE);
      }else {
      if(dirName.indexOf(' ') != -1){
        JOptionPane.showMessageDialog(this,
          bundle.getString("Message.SetDefBakDir.4"),
          bundle.getString("Common.message"),
          JOptionPane.INFORMATION_MESSAGE);
      }else{
      File dir = new File(dirName);
      if(! dir.isAbsolute()){
        JOptionPane.showMessageDialog(this,
          bundle.getString("Message.SetDefBakDir.2"),
          bundle.getString("Common.message"),
          JOptionPane.INFORMATION_MESSAGE);
      }else {
        // Gives the path in the form File normalized it to.
        dirName = dir.getAbsolutePath();
        byte[] bakPath = dirName.getBytes();
        // Each length is the byte count of the default-charset array passed beside it.
        int result = BackupDLL.dll_bak_dir_set(dbName.getBytes(),dbName.getBytes().length, bakPath,bakPath.length);
        System.out.println("set bakPath result:"+result);
        // Closes when the native call returns 1. Otherwise it shows message 3 and stays open for
        // another try.
        if(result ==1){
          dispose();
        }else{
          JOptionPane.showMessageDialog(this,
            bundle.getString("Message.SetDefBakDir.3"),
            bundle.getString("Common.message"),
            JOptionPane.INFORMATION_MESSAGE);
        }
      }
        }}
  }

  // 按下取消键
  private void onCancel()
  {
    dispose();
  }

  // 得到用户输入
  public int getSelectType()
  {
    return selectType;
  }
  
  // 得到备份路径
  public String getPath()
  {
    // Returns the field's current text, whether the dialog ended with a successful set, a failed
    // one, or Cancel.
    return pathT.getText();
  }
}
