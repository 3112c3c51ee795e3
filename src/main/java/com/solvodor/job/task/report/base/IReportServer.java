package com.solvodor.job.task.report.base;

/**
 * <p>类名： 报表服务
 */
public interface IReportServer extends Runnable{
	/**
	 * 启动报表服务
	 */
	public void start();
}
