/*
 * Reads settings of the local database server from the dm.ini file in DM_HOME/dm/dmServer.
 * getCtrlFilePath1 and getServerPort scan that file line by line, skip lines that start with '#',
 * and stop at the first line whose key matches, using getIniValue to split it. Each returns a
 * sentinel, null or -1, when the directory, file or key is missing or reading fails.
 * isServerRunning asks DmUtil whether the port read this way is in use.
 */
package com.dm.jconsole.backup;

import com.dm.util.DmUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SysPath
{
    /**
     * These values are computed once when the class loads, so a later change to DM_HOME is not
     * seen.
     */
    static String se = System.getProperty("file.separator");
    static String DM_HOME = DmUtil.getDM_HOME();
    static String INI_FILE_PATH =DM_HOME+se+"dm"+se+"dmServer"+se+"dm.ini";

    /**
     * Returns null when DM_HOME is null or the directory does not exist, and otherwise its
     * absolute path.
     */
    private static String getServerDir()
    {
        if(DM_HOME ==null)
        {
            return null;
        }
        File path =new File(DM_HOME + se + "dm" + se+"dmServer");
        if(!path.exists())
        {
            return null;
        }
        return path.getAbsolutePath();
    }

    //返回控制文件路径
    public static String getCtrlFilePath1()
    {
        BufferedReader iniFile = null;
        try
        {
            File f =new File(getServerDir() + se +"dm.ini");
            if(getServerDir() == null)
            {
                return null;
            }
            if (f.exists() ==false)
            {
                return null;
            }
            iniFile =new BufferedReader( new InputStreamReader(new FileInputStream(f)));
            String s;
            while(true)
            {
                s = iniFile.readLine();
                if(s == null)
                {
                    iniFile.close();
                    return null;
                }
                if (s.trim().startsWith("#")==true)
                {
                    continue;
                }
                // The first non-comment line with this key wins; later duplicates are ignored.
                if(getIniValue(s,"CTL_PATH1") != null)
                {
                    break;
                }
            }
            iniFile.close();
            return getIniValue(s,"CTL_PATH1");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally
        {
            // BufferedReader.close on a reader that is already closed has no effect, so this extra
            // close after the explicit ones is fine.
            close(iniFile);
        }
    }

    //获取通讯端口号
    public static int getServerPort()
    {
        BufferedReader iniFile = null;
        try
        {
            File f =new File(getServerDir() + se +"dm.ini");
            if(getServerDir() == null)
            {
                return -1;
            }
            if (f.exists() ==false)
            {
                return -1;
            }
            iniFile =new BufferedReader( new InputStreamReader(new FileInputStream(f)));
            String s;
            while(true)
            {
                s = iniFile.readLine();
                if(s == null)
                {
                    iniFile.close();
                    return -1;
                }
                if (s.trim().startsWith("#")==true)
                {
                    continue;
                }
                if(getIniValue(s,"PORT_NUM") != null)
                {
                    break;
                }
            }
            iniFile.close();
            // A value that is not a plain integer throws NumberFormatException, which is caught
            // below and gives -1.
            return Integer.parseInt(getIniValue(s,"PORT_NUM"));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return -1;
        }
        finally
        {
            close(iniFile);
        }
    }

    private static void close(BufferedReader iniFile)
    {
        try
        {
            if(iniFile != null)
            {
                iniFile.close();
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    //分割选项与值
    private static String getIniValue(String line,String key)
    {
        // The key is matched after trimming, case-sensitively. The value is the text between the
        // first and second '=', up to a '#' that starts a comment; for example
        // "PORT_NUM = 12345 #port" gives "12345".
        int comment = line.indexOf('#');
        // split drops trailing empty strings, so a matching line with nothing after '=', or with
        // no '=' at all, gives one element and arr[1] throws. Both callers catch that and return
        // null or -1.
        String[] arr = (comment < 0 ? line : line.substring(0, comment)).split("=");
        if(arr[0].trim().equals(key))
        {
            return arr[1].trim();
        }
        return null;
    }

    //判定数据库服务器是否启动
    public static boolean isServerRunning() throws IOException
    {
        // The port is -1 when it could not be read from dm.ini.
        return DmUtil.isPortUsed(getServerPort());
       
    }
}
