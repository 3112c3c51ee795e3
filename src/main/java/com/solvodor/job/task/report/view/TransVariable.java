package com.solvodor.job.task.report.view;

/**
 * 变量转换接口
 */
public interface TransVariable {

	/**
	 * 转换变量处理方法
	 * @param rptContext 需要转换的变量
	 * @return String 转换后的变量
	 */
	public String transVariable(String rptContext);
}
