/*
 * Carries the outcome of one report run as a serializable value: a success flag, error text, the
 * produced bytes and a map of images, each set and read through plain accessors.
 */
package com.solvodor.job.task.report;

import java.io.Serializable;
import java.util.Map;

/**
 * 报表处理结果信息对象
 * 
 * 
 */
public class ReportResult implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Flag values are kept as strings, and setResultFlag takes any string without checking it
	 * against these two.
	 */
	public static final String REPORT_SUCCED = "true";
	public static final String REPORT_FAILED = "false";
	private String resultFlag = null;
	private String errorInfo = null;
	private byte[] resultOs = null;

	private Map images = null;

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getResultFlag() {
		return resultFlag;
	}

	public void setResultFlag(String resultFlag) {
		this.resultFlag = resultFlag;
	}

	public byte[] getResultOs() {
		return resultOs;
	}

	public void setResultOs(byte[] resultOs) {
		this.resultOs = resultOs;
	}

	public Map getImages() {
		return images;
	}

	public void setImages(Map images) {
		this.images = images;
	}
}
