/*
 * Holds one generated Cognos port built from url. getCMService and getReportService return that
 * same object typed as two interfaces.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.CognosReportNetPortType;
import com.cognos.developer.schemas.bibus._3.CognosReportNetServiceLocator;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_Port;
import com.cognos.developer.schemas.bibus._3.ReportService_Port;

import java.net.URL;

/**
 * Cognos服务器连接：一个端口（一个会话）供内容管理服务和报表服务共用，登录后两者都带着该会话。
 */
public class ReportServerConnect {
	private String url;

	private CognosReportNetPortType port;

	public ReportServerConnect() {
	}

	public ReportServerConnect(String url) {
		this.url = url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 连接Cognos服务器
	 */
	public void connectToCognosServer() throws Exception {
		// url must be set first. Until this runs, both getters return null.
		port = new CognosReportNetServiceLocator().getCognosReportNetPort(new URL(url));
	}

	public ContentManagerService_Port getCMService() {
		return port;
	}

	public ReportService_Port getReportService() {
		return port;
	}
}
