/*
 * Starts the reporting back end when the web application starts. It builds an Ant Project and runs
 * a ReportEngineTask registered under engine.id, with its home taken from the birtHome context
 * parameter and its log and temp folders in the system temp directory. It then starts a
 * ServerExTask on the reportPort context port. The server is wrapped in a ForgetTask, which runs
 * it in the background so that startup does not wait on it.
 */
package com.solvodor.job.task.report.http;

import com.solvodor.job.task.antserver.server.ServerExTask;
import com.solvodor.job.task.report.ReportEngineTask;
import com.solvodor.job.util.BaseConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.antcontrib.process.ForgetTask;

import org.apache.tools.ant.Project;

public class WebStartReportSvr implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent sc) {
		
	}

	public void contextInitialized(ServletContextEvent sc) {
		System.out.println("初始化报表服务............");
		//初始化报表引擎
		String birtHome=sc.getServletContext().getInitParameter("birtHome");
		String port=sc.getServletContext().getInitParameter("reportPort");
		Project prj=new Project();
		prj.init();
		prj.setUserProperty("ant.file", System.getProperty("java.io.tmpdir"));
		ReportEngineTask engine=new ReportEngineTask();
		engine.setId(BaseConfig.getProperty("engine.id"));
		engine.setEngineHome(birtHome);
		engine.setProject(prj);
		engine.setLogDir(System.getProperty("java.io.tmpdir"));
		engine.setTempDir(System.getProperty("java.io.tmpdir"));
		engine.execute();
		//启动报表服务器
		ForgetTask forget=new ForgetTask();
		forget.setProject(prj);
		forget.init();
		ServerExTask server=new ServerExTask();
		// A missing or non-numeric reportPort makes parseInt throw, which stops startup before the
		// server runs.
		server.setPort(Integer.parseInt(port));
		server.setProject(prj);
		forget.addTask(server);
		forget.execute();
		System.out.println("初始化报表服务完毕............");
	}

}
