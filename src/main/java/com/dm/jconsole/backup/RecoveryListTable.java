/*
 * Builds a one-column, single-selection table of the files used for a recovery from mainPath. The
 * constructor calls BackupDLL.dll_res_prepare on mainPath and turns each listed nonzero return
 * code into a localized message in errorString. On code -4 it retries once with the last entry of
 * RecoveryWizardDlg.getBakList. It then reads the file count and each file path from BackupDLL and
 * adds one row per path. Failures are reported through errorString rather than thrown, so callers
 * check getErrorString after construction.
 */
package com.dm.jconsole.backup;

import com.dm.jconsole.JConsole;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class RecoveryListTable extends JTable 
{
  /**
   * The column header and every error message come from the console's shared resource bundle.
   */
  private ResourceBundle bundle = JConsole.res;

  private RecoveryWizardDlg wizardDlg;

  /**
   * Stays empty unless preparation returns one of the listed codes or throws; any other return
   * leaves it as "".
   */
  private String errorString ="";

  /**
   * The model's isCellEditable reads this on every call, so setEditable takes effect without
   * rebuilding the model.
   */
  private boolean editable =true; 
  
  /**
   * A new model is created for each table, so the column-count check in the constructor always
   * finds it empty.
   */
  DefaultTableModel RecoveryListTableModel = new DefaultTableModel()
  {
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return editable;
    }
  };

  // 获得错误信息
  public String getErrorString()
  {
    return errorString;
  }

  public void setEditable(boolean editable)
  {
    this.editable = editable;
  }

  public boolean isEditable()
  {
    return editable;
  }

  
  
  /**
   * A type of 1 shows the list disabled; any other value leaves it enabled.
   */
  public RecoveryListTable(String mainPath,int type)
  {
     setModel(RecoveryListTableModel);
     setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
     setRowHeight(20);
     
    if(type == 1)
      setEnabled(false);
     // 生成表头
     if (RecoveryListTableModel.getColumnCount() == 0)
     {
        RecoveryListTableModel.addColumn(bundle.getString("string.file.path"));
        TableColumn col = null;
        for(int i=0;i<getColumnModel().getColumnCount();i++)
        {
          col = getColumnModel().getColumn(i);
          // A column created from the model has no explicit identifier, so getIdentifier falls
          // back to its header text, and this matches the column just added.
          if (col.getIdentifier().equals(bundle.getString("string.file.path")))
          {
            col.setPreferredWidth(150);
          }
        }
     }
     // 先清空所有数据
     int rowCount = RecoveryListTableModel.getRowCount();
     // Rows are removed from the last index down, so each removal leaves the remaining indices
     // unchanged.
     for (int i = rowCount - 1; i >= 0; i--)
     {
       RecoveryListTableModel.removeRow(i);
     }
     RecoveryListTableModel.setRowCount(0);

     // One array is reused for every row; addRow builds the new row from its contents, and only
     // the first slot is set.
     Object[] temp = new Object[2];

     try
     {
       //从全库备份文件列表中选择前的准备工作，准备数据文件等
       int result = BackupDLL.dll_res_prepare(mainPath.getBytes(), (mainPath.getBytes()).length);
       // The length passed is the byte count in the platform default charset, which exceeds the
       // character count when the path holds multibyte characters.
       switch(result)
       {
         case 0:errorString =bundle.getString("error.PreparedRecover.unknown");break;
         case -1:errorString =bundle.getString("error.PreparedRecover.DatabaseNotFound");break;
         case -2:errorString =bundle.getString("error.PreparedRecover.CtrlFile");break;
         case -3:errorString =bundle.getString("error.PreparedRecover.MainDatabase");break;
         case -4:
            // Code -4 is retried once with the last element of this list; an empty list ends with
            // the inconsistency message instead.
            Vector backlist = RecoveryWizardDlg.getBakList();
            if (backlist.size() == 0)
            {
                errorString = bundle.getString("error.PreparedRecover.BakInconsistent");
            }
            else
            {
                result = BackupDLL.dll_res_prepare(backlist.lastElement().
                    toString().getBytes(),backlist.lastElement().toString().getBytes().length);
                // In the retry, -4 maps to the system-inconsistency message and is not retried
                // again; the other codes map to the same keys as in the outer switch.
                switch (result)
                {
                  case 0:
                    errorString = bundle.getString("error.PreparedRecover.unknown");
                    break;
                  case -1:
                    errorString = bundle.getString(
                        "error.PreparedRecover.DatabaseNotFound");
                    break;
                  case -2:
                    errorString = bundle.getString(
                        "error.PreparedRecover.CtrlFile");
                    break;
                  case -3:
                    errorString = bundle.getString(
                        "error.PreparedRecover.MainDatabase");
                    break;
                  case -4:
                    errorString = bundle.getString(
                        "error.PreparedRecover.SystemInconsistent");
                    break;
                  case -5:
                    errorString = bundle.getString(
                        "error.PreparedRecover.getBakList");
                    break;
                  case -6:
                    errorString = bundle.getString(
                        "error.PreparedRecover.openBakFile");
                    break;
                  case -7:
                    errorString = bundle.getString("error.PreparedRecover.DataFile");
                    break;
                  case -8:
                    errorString = bundle.getString("error.PreparedRecover.LogFile");
                    break;
                  case -9:
                    errorString = bundle.getString(
                        "error.PreparedRecover.configNextDBNum");
                    break;
                  case -10:
                    errorString = bundle.getString(
                        "error.PreparedRecover.BakFile");
                    break;
                  case -11:
                    errorString = bundle.getString(
                        "error.PreparedRecover.BlockNotMatch");
                    break;
                  case -12:
                    errorString = bundle.getString(
                        "error.PreparedRecover.ClusterNotMatch");
                    break;
                  case -13:
                    errorString = bundle.getString(
                        "error.PreparedRecover.CaseNotMatch");
                    break;
                  case -14:
                    errorString = bundle.getString(
                        "error.PreparedRecover.TupleNotMatch");
                    break;
                  case -15:
                    errorString = bundle.getString(
                        "error.PreparedRecover.LogNotMatch");
                    break;
                  case -16:
                    errorString = bundle.getString(
                        "error.PreparedRecover.CharNotMatch");
                    break;
                  case -17:
                    errorString = bundle.getString("error.PreparedRecover.NoPrivilege");
                    break;
                  case -18:
                    errorString = bundle.getString(
                        "error.PreparedRecover.DBVersionNotMatch");
                    break;
                  case -19:
                    errorString = bundle.getString(
                        "error.PreparedRecover.FileVersionNotMatch");
                    break;

                }
            }
            break;
         case -5:errorString =bundle.getString("error.PreparedRecover.getBakList");break;
         case -6:errorString =bundle.getString("error.PreparedRecover.openBakFile");break;
         case -7:errorString =bundle.getString("error.PreparedRecover.DataFile");break;
         case -8:errorString =bundle.getString("error.PreparedRecover.LogFile");break;
         case -9:errorString =bundle.getString("error.PreparedRecover.configNextDBNum");break;
         case -10:errorString =bundle.getString("error.PreparedRecover.BakFile");break;
         case -11:errorString =bundle.getString("error.PreparedRecover.BlockNotMatch");break;
         case -12:errorString =bundle.getString("error.PreparedRecover.ClusterNotMatch");break;
         case -13:errorString =bundle.getString("error.PreparedRecover.CaseNotMatch");break;
         case -14:errorString =bundle.getString("error.PreparedRecover.TupleNotMatch");break;
         case -15:errorString =bundle.getString("error.PreparedRecover.LogNotMatch");break;
         case -16:errorString =bundle.getString("error.PreparedRecover.CharNotMatch");break;
         case -17:errorString =bundle.getString("error.PreparedRecover.NoPrivilege");break;
         case -18:errorString =bundle.getString("error.PreparedRecover.DBVersionNotMatch");break;
         case -19:errorString =bundle.getString("error.PreparedRecover.FileVersionNotMatch");break;
       }
     }
     catch(Exception ex)
     {
       // On an exception the table stays empty, and errorString tells the caller what failed.
       errorString = ex.toString();
       return;
     }
     // 获取文件列表
     int num = BackupDLL.dll_res_get_file_num();
     for (int i = 0; i < num; i++)
     {
       BackupData file_path = new BackupData();
       // 把准备好的文件加入列表中
       BackupDLL.dll_res_get_file_path(i, file_path);
       // trim removes every leading and trailing char up to U+0020, so NUL padding goes as well as
       // spaces; for example the bytes of "/d/a.dbf" followed by two zero bytes give "/d/a.dbf".
       temp[0] = new String(file_path.getByteArray()).trim();
       RecoveryListTableModel.addRow(temp);
     }
  }
}
