/*
 * Runs one report job on its own thread. It takes the first key of the dispatch map and uses it to
 * pick both the ClientTask and that server's host and port entry in reportServer, so the two maps
 * must share keys. It then sends the client a batch command that builds the report as xls.
 * Whatever happens, the finally block sets that server's entry back to state W and passes a map
 * holding file_id and a state code to IReportState.updateReportState.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.antserver.client.ClientTask;
import com.solvodor.job.task.report.base.IReportState;
import com.solvodor.job.util.BaseConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>类名：RunReport<p>
 */
public class RunReport extends Thread{

	private IReportState rptState;
	private Map reportServer;
	private Map dispatch;
	private Map report;
	//日志记录
	private static Logger log=Logger.getLogger("report");
	private static Logger webLog=Logger.getLogger(RunReport.class);
	
	public RunReport(IReportState rptState,Map dispatch,Map reportServer,Map report){
		this.rptState=rptState;
		this.reportServer=reportServer;
		this.dispatch=dispatch;
		this.report=report;
	}
	
	public void run() {
		Map map=report;
		// file_id is copied from the report's id entry. state becomes S on success, W after a
		// connection or network error, and A for any other failure.
		Map udp=new HashMap();
		udp.put("file_id", map.get("id"));
		Object key=null;
		Map serverInfo=null;
		try {

			//获取一个分发服务;
			key = dispatch.keySet().toArray()[0];
			// When the dispatch map holds several servers, the key set's iteration order decides
			// which one runs the job.
			serverInfo=(Map)reportServer.get(key);
			ClientTask client=(ClientTask)dispatch.get(key);
			
			BatchBuildReportCommand cmd=new BatchBuildReportCommand();
			cmd.setFormat("xls");
			cmd.setParameters((Map)map.get("parameter"));
			cmd.setTemplate((List)map.get("templates"));
			cmd.setTarget(map.get("target").toString());
			cmd.setReportEngineRef("report.engine");
			cmd.setDataSourceRef(BaseConfig.getProperty("dataSource.id"));
			client.addConfiguredBatchBuildReport(cmd);
			webLog.warn(new StringBuilder("开始打印报表:").append(map.get("id")).toString());
			client.execute();
			// The log lines are pipe-separated. With server rpt1 on port 8000 this one reads
			// 1|0|rpt1:8000, then the success text, then |001; the failure lines start with 1|1|
			// instead.
			log.info(new StringBuilder("1|0|").append(serverInfo.get("server")).append(":")
					.append(serverInfo.get("port")).append("请求报表成功!").append("|001").toString());
			udp.put("state", "S");
		} catch (Exception e) {
			// The message is matched as text. String.valueOf turns a null message into "null",
			// which matches neither check, so that case falls through to the A branch.
			if(String.valueOf(e.getMessage()).indexOf("Connection")!=-1){	//异常信息可能为null
				udp.put("state", "W");
				log.info(new StringBuilder("1|1|").append(serverInfo.get("server")).append(":")
						.append(serverInfo.get("port")).append("服务器未启动!").append("|001").toString());
			}else if(String.valueOf(e.getMessage()).indexOf("SocketException")!=-1||String.valueOf(e.getMessage()).indexOf("EOFException")!=-1){
				udp.put("state", "W");
				webLog.warn("网络出现问题报表重试错误信息:", e);
			}else{
				udp.put("state", "A");
				webLog.error("生成报表出错错误信息:", e);
				log.info(new StringBuilder("1|1|").append(serverInfo.get("server")).append(":")
						.append(serverInfo.get("port")).append("服务器出错!").append(e.getMessage()).append("|001").toString());
			}
		} finally{
			synchronized(this){
				//交还服务器
				Map processInfo=(Map)reportServer.get(key);
				// Putting the server back to W in the shared map happens even when the job failed,
				// so the server can be handed out again.
				processInfo.put("state", "W");
				reportServer.put(key, processInfo);
			}
			rptState.updateReportState(udp);
			webLog.warn(new StringBuilder("打印报表:").append(map.get("id")).append("完成").toString());
		}
	}
}
