/*
 * Holds one option of a prompt control: the value submitted when it is chosen and the text shown
 * for it.
 */
package com.solvodor.job.task.report.view;

public class ReportValue {
	private String  displayValue;
	private String  useValue;

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getUseValue() {
		return useValue;
	}

	public void setUseValue(String useValue) {
		this.useValue = useValue;
	}
	
}
