package com.solvodor.job.task.monitor;

/**
 * Runtime monitor information returned by IMonitorService.
 */
public class MonitorInfoBean {
}
