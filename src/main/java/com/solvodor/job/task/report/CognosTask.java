/*
 * Renders one report into a file as an Ant task. execute requires file, report and server, parses
 * the parameters text into a map, and adds the fixed entries fileName, rptPath, view, user,
 * namespace and pwd. It then passes the map to CognosReportUtil.createReportFile, configured with
 * the reconnect flag and server URL. Any exception, including the task's own BuildException for a
 * false result, reaches one catch. That catch writes the stack trace to errorFile if one is set,
 * then fails the build only when failonerror is true and otherwise just logs the error.
 */
package com.solvodor.job.task.report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class CognosTask extends Task{
	
	private String nameSpace = "";
	private String user="";
	private String password = "";
	private String server;
	private File  file;
	private File errorFile;
	
	/**
	 * Ant maps the attribute reConn to this setter, and the field defaults to false.
	 */
	public void setReConn(boolean reconn){
		this.reconn = reconn;
	}
	
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	
	public File getErrorFile() {
		return errorFile;
	}

	public void setErrorFile(File file) {
		errorFile = file;
	}
	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	private String parameters = "";

	public String getParameters() {
		return parameters;
	}
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}
	
		
	private String report;
	public String getReport() {
		return report;
	}
	public void setReport(String report) {
		this.report = report;
	}
	
	/* XML HTML EXCEL PDF**/
	private String view = null;
	
	public void setView(String view){
		this.view = view;
	}
	
	/**
	 * There is no empty check here: the default "" parses to one entry with key "" and value "". A
	 * null parameters value throws NullPointerException, which the catch in execute handles.
	 */
	private Map transParameter(String param){
		Map para = new HashMap();
		String[] params = param.split("&");
		for(int i=0;i<params.length;i++){
			String[] paraminfo = params[i].split("=");
			
			if(paraminfo.length <2){
				para.put(paraminfo[0], "");
			}else{
				String value = paraminfo[1];
				if(value.indexOf("[")==-1||value.indexOf("]")==-1){
					para.put(paraminfo[0], paraminfo[1]);
				}else{
					List list = new ArrayList();
					value = value.replaceAll("\\[","");
					value = value.replaceAll("\\]","");
					
					String[] values = value.split(",");
					for(int j=0;j<values.length;j++){
						Map map = new HashMap();
						map.put("useValue", values[j]);
						list.add(map);
					}
					para.put(paraminfo[0], list);
				}
			}
		}
		return para;
	}
	
	private boolean failonerror = false;
	
	private boolean reconn = false;
	 
	public void execute() throws BuildException {
		try {
			if (file == null || report == null || server == null){
				throw new BuildException("file or reportUrl or serverUrl is null ", getLocation());
			}
			
			String filename = file.getAbsolutePath();
			Map param = transParameter(parameters);
			// The fixed keys go in after parsing, so a user parameter such as fileName is
			// overwritten.
			param.put("fileName",filename);
			param.put("rptPath",report);
			// view is null unless set, and HashMap stores the null value as is.
			param.put("view",view);
			param.put("user",user);
			param.put("namespace",nameSpace);
			param.put("pwd",password);
			 
			CognosReportUtil reportUtil = new CognosReportUtil();
			reportUtil.setReConnect(reconn);
			reportUtil.setUrl(server);
			
			// A false result is a failure: it goes to the error file and fails the build when
			// failonerror is set.
			if(reportUtil.createReportFile(param)){
				log("生成报表["+file.getName()+"]成功!");
			}else{
				throw new BuildException("生成报表["+file.getName()+"]失败!", getLocation());
			}
		 
		} catch (Exception ioe) {
			if(errorFile != null){
				try {
					// PrintWriter(File) truncates an existing error file. If the file cannot be
					// opened, that error is ignored so the original failure still goes on to the
					// failonerror check.
					PrintWriter pw = new PrintWriter(errorFile);
					ioe.printStackTrace(pw);
					pw.flush();
					pw.close();
				} catch (FileNotFoundException e) {}
			}
			if (failonerror) {
				throw new BuildException(ioe, getLocation());
			} else { // Otherwise fail only by log.
				log("Execute failed: " + ioe.toString(), Project.MSG_ERR);
			}
		}
	}
	
	
	public boolean isFailonerror() {
		return failonerror;
	}
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}
	
}
