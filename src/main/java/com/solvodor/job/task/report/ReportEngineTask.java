/*
 * Ant task that copies its attributes into the shared ReportEngine, starts the BIRT engine and
 * registers the instance in the project under id, where later tasks can find it. A start failure
 * is printed and rethrown as BuildException, stopping the build.
 */
package com.solvodor.job.task.report;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ReportEngineTask extends Task {
	/** 报表引擎实例引用ID */ 
	private String id = null;

	/** BIRT引擎配置参数 */
	private String engineHome = null;

	/**
	 * Passed to Level.parse during engine start, so it must be a java.util.logging level name.
	 */
	private String logLevel = "INFO";

	private String logDir = System.getProperty("java.io.tmpdir");

	private String tempDir = System.getProperty("java.io.tmpdir");

	/**
	 * 报表引擎编号
	 * @param id
	 */
	public void setId (String id) {
		this.id = id;
	}
	/**
	 * ENGINE目录位置
	 */
	public void setEngineHome (String engineHome) {
		this.engineHome = engineHome;
	}
	/**
	 * 设置日志位置
	 * @param logDir
	 */
	public void setLogDir (String logDir) {
		this.logDir = logDir;
	}
	/**
	 * 设置日志级别
	 * @param logLevel
	 */
	public void setLogLevel (String logLevel) {
		this.logLevel = logLevel;
	}
	/**
	 * 设置临时目录
	 * @param tempDir
	 */
	public void setTempDir (String tempDir) {
		this.tempDir = tempDir;
	}
	
	@Override
	public void execute(){
		getProject().log("初始化报表引擎.....",Project.MSG_INFO);
		// The engine is one instance per JVM, so running this task again changes its fields but
		// does not restart an engine that already started.
		ReportEngine reportBuilder = ReportEngine.getInstacne();
		reportBuilder.setEngineHome(engineHome);
		reportBuilder.setLogDir(logDir);
		reportBuilder.setLogLevel(logLevel);
		reportBuilder.setTempDir(tempDir);
		reportBuilder.setPrj(getProject());
		try
		{
			reportBuilder.initReportEngine();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BuildException(e);
		}
		
		getProject().addReference(id, reportBuilder);

	}
}
