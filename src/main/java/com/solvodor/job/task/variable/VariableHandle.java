package com.solvodor.job.task.variable;

/**
 * 
 * 设置变量接口，实现此接口自定义设置变量值
 * 
 * 
 */
public interface VariableHandle {
	
	public void init();

	/**
	 * 为每个特殊变量设置特殊值，在此函数中自己设定，例如：
	 * <code>
	 * public void handle(VariablesTask task) {<br>
	 * &nbsp;task.forceProperty(task.getName(), param1);<br>
	 * }
	 * </code>
	 * @param task
	 */
	void handle(VariablesTask task);

}
