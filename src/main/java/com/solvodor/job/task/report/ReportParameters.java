/*
 * Connects to a report server when constructed, logging on with the namespace, user and password
 * from the map, and then lists the parameter names of stored reports. getReportParameters asks the
 * report service for a report's parameters, keeps calling wait until the asynchronous conversation
 * is complete, and collects the names from the parameters detail of the reply.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.AsynchDetailParameters;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.BaseParameter;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.Parameter;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ReportStudioOptionEnum;
import com.cognos.developer.schemas.bibus._3.ReportStudioOptionSearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 获取联机分析报表参数信息
 *  
 */
public class ReportParameters {
	/**
	 * Set even when connecting or logging on fails, since those errors are only printed.
	 */
	private ReportServerConnect connection = null;

	/**
	 * 初始化cognos连接，用户登录认证
	 */
	public ReportParameters(Map map) {
		// String.valueOf turns a missing key into the text null rather than a null reference.
		String url = String.valueOf(map.get("url"));
		String nameSpace = String.valueOf(map.get("namespace"));
		String userName = String.valueOf(map.get("user"));
		String pwd = String.valueOf(map.get("password"));
		connection = new ReportServerConnect(url);
		
		try{
			connection.connectToCognosServer();
			// Logon runs only when anonymous access is refused. Failures are printed, not
			// thrown, so the object exists even without a working session.
			boolean flag = Logon.doTestForAnonymous(connection.getCMService());
			Logon logon = new Logon();
			if(!flag)
				flag = logon.logon(connection.getCMService(), nameSpace, userName, pwd);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取指定 cognos 报表路径的参数名列表
	 */
	public List getReportParameters(String reportPathString) throws RemoteException{
		List list = new ArrayList();
		// Starts empty, so a reply without a parameters detail yields an empty list.
		BaseParameter[] parameters = new Parameter[0];
		SearchPathSingleObject reportPath = new SearchPathSingleObject();
		reportPath.setValue(reportPathString);

		ReportStudioOptionSearchPathSingleObject searchOption = new ReportStudioOptionSearchPathSingleObject();
		// The profile option carries the same search path as the report itself.
		searchOption.setName(ReportStudioOptionEnum.profile);
		searchOption.setValue(reportPath);

		AsynchReply response = connection.getReportService().getParameters(
				reportPath, new ParameterValue[0], new Option[]{searchOption});

		if (!response.getStatus().equals(
				AsynchReplyStatusEnum.conversationComplete)) {
			// Polls with no delay or limit, blocking until the server reports the conversation
			// complete.
			while (!response.getStatus().equals(
					AsynchReplyStatusEnum.conversationComplete)) {
				response = connection.getReportService().wait(
						response.getPrimaryRequest(), new ParameterValue[0], new Option[0]);
			}
		}
		// When several details hold parameters, the last one wins.
		for (int i = 0; i < response.getDetails().length; i++) {
			if (response.getDetails()[i] instanceof AsynchDetailParameters) {
				parameters = ((AsynchDetailParameters) response.getDetails()[i])
						.getParameters();
			}
		}
		// The null check also covers a parameters detail that carries no array.
		for (int x = 0; parameters != null && x < parameters.length; x++) {

			list.add(parameters[x].getName());
		}
		return list;
	}

	
}
