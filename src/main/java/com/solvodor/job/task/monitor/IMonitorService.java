/*
 * Supplies a MonitorInfoBean snapshot; implementations may throw any exception.
 */
package com.solvodor.job.task.monitor;

public interface IMonitorService {
	public MonitorInfoBean getMonitorInfoBean() throws Exception;
}
