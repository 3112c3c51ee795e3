/*
 * Starts the shared report dispatch thread when the web application starts. It stores the thread
 * in the servlet context under the ReportDispatch class name, where ReportSerivces looks for it
 * before creating its own.
 */
package com.solvodor.job.task.report.http;

import com.solvodor.job.task.report.ImplXLRState;
import com.solvodor.job.task.report.ReportDispatch;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ReportBatchSerives implements ServletContextListener {
	
	public void contextDestroyed(ServletContextEvent sc) {
		
	}

	public void contextInitialized(ServletContextEvent sc) {
		//初始化报表服务
		ReportDispatch rpt=new ReportDispatch(new ImplXLRState());
		rpt.start();
		rpt.setPriority(Thread.MAX_PRIORITY);
		sc.getServletContext().setAttribute(ReportDispatch.class.getName(), rpt);
	}

}
