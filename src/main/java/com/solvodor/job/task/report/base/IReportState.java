package com.solvodor.job.task.report.base;

import java.util.List;
import java.util.Map;

/**
 * <p>类名： 报表生成
 */
public interface IReportState {

	/**
	 * 得到正在处理的报表列表，将其状态置为等待状态
	 * @return 正在处理的报表列表
	 */
	List getRuningReport();
	
	/**
	 * 取等待处理的报表，放入缓存列表
	 * @param cacheReport 报表缓存列表
	 */
	void getWatingReport(List cacheReport);
	
	/**
	 * 更新完成报表状态
	 * @param map 报表状态信息
	 * @return 更新结果
	 */
	boolean updateReportState(Map map);
}
