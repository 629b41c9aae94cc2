/*
 * Launches the console in a separate JVM. It builds a classpath from every file in the working
 * directory's doc folder plus JConsole.jar, then runs java with com.dm.jconsole.JConsole as the
 * main class. A helper thread starts the process, and main waits only for that thread, so the
 * child console keeps running after main ends.
 */
package com.dm.jconsole;

import com.dm.util.DmUtil;

import java.io.File;
import java.io.PrintStream;

public class StartClass {

	public static void main(String[] args){
		
		
		String sep = null;
		// An empty path resolves against the working directory, so getAbsolutePath gives the
		// folder the launcher runs in.
		File currentD = new File("");
		String folder = null;
		File libFolder = null;
		File [] libs = null;
		String classPath = "";
		String cmd[] = null;
		
		int osType = DmUtil.getOS();
		// OS type 1 gets ";" as the classpath separator and every other type gets ":".
		if(osType == 1)
			sep = ";";
		else
			sep = ":";
		
		System.out.println("currentD:"+currentD.getAbsolutePath());
				
		folder = currentD.getAbsolutePath()+File.separator+"doc";
		System.out.println("lib folder:"+folder);
		libFolder = new File(folder);
		System.out.println("lib folder exists:"+libFolder.exists());
		// An empty doc folder is taken as a missing one.
		if(libFolder.exists() && libFolder.listFiles().length > 0){
			libs = libFolder.listFiles();
			int i = 0;
			// Joins all files but the last with sep, then adds the last one after the loop so
			// there is no trailing separator. For example, a.jar and b.jar with ";" give
			// "a.jar;b.jar". The check above guarantees at least one file.
			for(i=0;i<libs.length-1;i++){
				classPath = classPath + libs[i].getAbsolutePath()+sep;
			}
			classPath = classPath + libs[i].getAbsolutePath();
			
			// JConsole.jar comes after the doc entries on the classpath.
			cmd = new String[] {"java", "-classpath", classPath+sep+currentD.getAbsolutePath()+File.separator+"JConsole.jar",
					"com.dm.jconsole.JConsole"};	
		}
		else
		{
			System.out.print("losing lib folder:"+folder);
			cmd = new String[] {"java", "-classpath", currentD.getAbsolutePath()+File.separator+"JConsole.jar",
				"com.dm.jconsole.JConsole"};
		}
		
		
		final String[] cmdValue = cmd;
		Thread t = new Thread(){

			public void run() {
				Process process = null;
				try {
					System.out.println("start cmd:"+String.join(" ", cmdValue));
					// One argument each, so a path that contains spaces stays whole. The console
					// writes to this program's output, so no pipe of its own fills up.
					process =new ProcessBuilder(cmdValue).redirectOutput(ProcessBuilder.Redirect.INHERIT)
							.redirectError(ProcessBuilder.Redirect.INHERIT).start();
				
					 System.out.println("class of process is:"+process.getClass().getName()); 
					
					 // From here on, System.out writes into the child process's standard input, so
					 // later prints in this JVM, such as "stop console", go to the child rather
					 // than the terminal.
					 System.setOut(new PrintStream(process.getOutputStream())); 
					
				}
				catch (Exception er) {
					er.printStackTrace();
				}
				
	
			}
			
		};
		
		t.start();
		
		try {
			// Waits only for the launcher thread, which ends as soon as the process has started,
			// not when the console exits.
			t.join();
			System.out.println("stop console");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
