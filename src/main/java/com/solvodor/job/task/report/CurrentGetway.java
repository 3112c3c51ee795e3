/*
 * Holds two standalone console diagnostics. main prints JVM free memory, the OS name, total and
 * free physical memory in MB, and process CPU time from the platform OperatingSystemMXBean. test
 * runs ipconfig through cmd and uses an ant-contrib RegexTask to pick an address from the output
 * into property gaw. It then pings that address with an Ant ExecTask and prints whether the exit
 * code was 0.
 */
package com.solvodor.job.task.report;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import net.sf.antcontrib.property.RegexTask;
import net.sf.antcontrib.property.Variable;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;

public class CurrentGetway  {
	
	
	public static void main(String[] args) {
		try {
			System.out.println(Runtime.getRuntime().freeMemory());
			// The cast works only when the platform bean implements the com.sun interface;
			// otherwise the ClassCastException is caught and printed below.
			OperatingSystemMXBean osm=(OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();        
			System.out.println("操作系统版本:"+System.getProperty("os.name"));        
			// Integer division truncates, for example 8,589,934,592 bytes gives 8192 MB.
			System.out.println("当前总内存:"+osm.getTotalPhysicalMemorySize()/1024/1024+"MB");    
			System.out.println("当前空闲内存:"+osm.getFreePhysicalMemorySize()/1024/1024+"MB");  
			System.out.println(osm.getProcessCpuTime());

			System.out.println(osm.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	
	
	public static void test() throws IOException{
		//获取命令窗口信息
		Process result = Runtime.getRuntime().exec("cmd /c ipconfig");
		BufferedReader output = new BufferedReader(new InputStreamReader(result.getInputStream()));
		String line = null;
		StringBuffer sb = new StringBuffer();
		// readLine strips line terminators, so the output lines are joined with no separator.
		while((line = output.readLine()) != null ){
			sb.append(line);
		}
		String info = sb.toString();
		Project prj =new Project();
		prj.init();
		prj.setUserProperty("ant.file", System.getProperty("java.io.tmpdir"));
		info.replaceAll("\r\n","");
		info.replaceAll("\b","");
		info.replaceAll(" ","");
		System.out.println(info);
		RegexTask rt = new RegexTask();
		rt.setProject(prj);
		rt.setInput(info);
		rt.setRegexp("([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})([\\WA-Za-z\\W:]+)([\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3}.[\\d]{1,3})([\\WA-Za-z\\W: ]+)([\\d]+.[\\d]+.[\\d]+.[\\d]+)");
		// Stores the fifth capture group, the last dotted run of digits in the match, into gaw.
		rt.setSelect("\\5");
		rt.setProperty("gaw");
		rt.execute();
		System.out.println(rt.getProject().getProperty("gaw"));
		// Ant properties cannot be overwritten once set, so execResult is unset first so the
		// ExecTask can write a new exit code into it.
		Variable val = new Variable();
		val.setProject(prj);
		val.setUnset(true);
		val.setName("execResult");
		val.execute();
		ExecTask exec = new ExecTask();
		exec.setExecutable("cmd");
		// With failonerror off, a non-zero exit does not throw; it only lands in execResult for
		// the check below.
		exec.setFailonerror(false);
		exec.setProject(prj);
		exec.setResultProperty("execResult");
		exec.createArg().setValue("/c");
		exec.createArg().setValue("ping");
		exec.createArg().setValue(prj.getProperty("gaw"));
		exec.execute();
		if(prj.getProperty("execResult").equals("0")){
			System.out.println("与网关通信正常");
		}else{
			System.out.println("与网关通信失败");
		}
	}
	
}
