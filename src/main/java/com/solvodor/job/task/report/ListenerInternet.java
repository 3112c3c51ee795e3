/*
 * Watches network reachability. The constructor runs ipconfig through the Windows command shell,
 * joins its output lines, and uses an Ant regex task to store a gateway address in the project
 * property gateWay. run exits the JVM if no address was found. Otherwise, every 5 seconds it pings
 * that address through an Ant exec task and exits the JVM on any non-zero exit code.
 */
package com.solvodor.job.task.report;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.sf.antcontrib.property.RegexTask;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;

/**
 * 侦测网络连通情况 
 *
 */
public class ListenerInternet extends Thread{

	private Project prj = new Project();
	public ListenerInternet() {

		super();
		try {
			Process result = Runtime.getRuntime().exec("cmd /c ipconfig");
			BufferedReader output = new BufferedReader(new InputStreamReader(
					result.getInputStream()));
			String line = null;
			StringBuffer sb = new StringBuffer();
			while ((line = output.readLine()) != null) {
				sb.append(line);
			}

			String info = sb.toString();			
			prj.init();			
			prj.setUserProperty("ant.file",System.getProperty("java.io.tmpdir"));			
			info.replaceAll("\r\n", "");
			info.replaceAll("\b", "");
			info.replaceAll(" ", "");
			RegexTask rt = new RegexTask();
			rt.setProject(this.prj);
			rt.setInput(info);
			// Picks capture group 5, the dotted-number run that follows two earlier dotted
			// addresses in the joined output.
			rt.setRegexp("([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})([\\WA-Za-z\\W:]+)([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})([\\WA-Za-z\\W: ]+)([\\d]+.[\\d]+.[\\d]+.[\\d]+)");
			rt.setSelect("\\5");
			rt.setProperty("gateWay");
			rt.execute();
			System.out.println("当前网关"+prj.getProperty("gateWay"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public void run() {
		
		//没有得到网关就退出分发系统
		if (this.prj.getProperty("gateWay") == null) {
			prj.log("与网关通信失败退出分发服务",Project.MSG_WARN);
			System.exit(-1);
		}
		
		while (true) {
			
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Ant properties cannot be overwritten once set, so each ping writes its exit code to
			// a new timestamped name. That name is removed at the end of the loop so the property
			// table does not grow.
			Long id = System.currentTimeMillis();
			
			ExecTask exec = new ExecTask();
			exec.setExecutable("cmd");
			exec.setFailonerror(false);
			exec.setProject(this.prj);
			exec.setResultProperty("execResult"+id);
			exec.createArg().setValue("/c");
			exec.createArg().setValue("ping");
			exec.createArg().setValue(prj.getProperty("gateWay"));
			exec.execute();
			
			//ping执行后的结果，0表示可以连接网络，其他表示未连接网络。
			if (this.prj.getProperty("execResult"+id).equals("0")) {
				prj.log("与网关通信正常",Project.MSG_WARN);
			}else{
				prj.log("与网关通信失败退出分发服务",Project.MSG_WARN);
				System.exit(-1);
			}
			
			this.prj.getProperties().remove("execResult"+id);
		
		}
	}
}
