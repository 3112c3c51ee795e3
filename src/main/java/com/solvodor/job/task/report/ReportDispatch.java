/*
 * Runs the report dispatcher thread. On its first loop it builds a pool of process slots from the
 * report.server, report.port and report.server.process settings, calls getRuningReport, and starts
 * the network watcher and the log server. Then every 5 seconds it moves waiting jobs into free
 * slots. Each slot is a map holding state, server and port, where R means taken and W means free.
 * checkRunReport marks a job R in the database and hands it, with its slot, to a RunReport thread.
 * executeCommand lets a caller take a slot, send one Ant server command, and free the slot again.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.antserver.client.ClientTask;
import com.solvodor.job.task.report.base.IReportServer;
import com.solvodor.job.task.report.base.IReportState;
import com.solvodor.job.util.BaseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.antcontrib.antserver.Command;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.tools.ant.Project;

public class ReportDispatch extends Thread implements IReportServer{

	private Map reportServer = new HashMap();
	private Project prj = null;		
	private boolean init = false;

	public static final String RUNING = "R";	
	public static final String WAITING = "W";
	
	private List cacheReport = new ArrayList();
	private IReportState rptState;
	

	private static Logger log = Logger.getLogger(ReportDispatch.class);
	
	public ReportDispatch(IReportState rptState){
		this.rptState = rptState;
	}
	private void initTaskDispatch(){
		MDC.put("system", BaseConfig.getProperty("system.name"));
		MDC.put("category", BaseConfig.getProperty("system.cname"));
		this.init = true;
		this.prj = new Project();
		prj.init();		
		// ports[i] is paired with servers[i], so report.port needs at least as many entries as
		// report.server.
		String[] servers = BaseConfig.getProperty("report.server").split(",");
		String[] ports = BaseConfig.getProperty("report.port").split(",");
		prj.setUserProperty("ant.file",System.getProperty("java.io.tmpdir"));
		
		//每一台报表服务器默认启动2个进程 
		int processNum = 2;
		if(BaseConfig.getProperty("report.server.process") != null){
			processNum = Integer.parseInt(BaseConfig.getProperty("report.server.process"));
		}
		for(int j=0;j< processNum;j++){		
			for(int i=0;i<servers.length;i++){			
				Map prop = new HashMap();
				prop.put("state","W");
				prop.put("server",servers[i]);
				prop.put("port",ports[i]);	
				// For example, servers "a,b" with 2 processes give the four keys proc0a0, proc1b0,
				// proc0a1 and proc1b1.
				this.reportServer.put("proc"+i+servers[i]+j,prop);
			}
		}
	}
	/**
	 *	执行返回结果
	 */
	public Command executeCommand(Command cmd) throws Exception {
		// Blocks until a slot is free, sends the command, then marks that slot free again, also when
		// the command fails.
		ClientTask client = null;
		
		Map proc = getReportDispatch();	
		// getReportDispatch returns a map with exactly one entry: the slot key and a client
		// connected to that slot's server and port.
		Object key	= proc.keySet().toArray()[0];	
		client = (ClientTask)proc.get(key);
		client.addDefaultCommand(cmd);
		try {
			client.execute();
		} finally {	//成功或失败都要释放进程
			synchronized (this) {
				Map processInfo = (Map) this.reportServer.get(key);
				processInfo.put("state", WAITING);			
				this.reportServer.put(key, processInfo);
			}
		}
		
		return cmd;
	}
	
	/**
	 * 检测系统中的报表及报表状态
	 */
	private void checkRunReport(){		
		try{
			synchronized (this) {		
				rptState.getWatingReport(cacheReport);				
				Map proc = null;
				// Starts at most one job per free slot in each pass. A pass never tries more times
				// than there are slots.
				for(int i=0;i<reportServer.size();i++){	
					if(cacheReport.size() > 0){
						if(this.hasWaitingProc()){
							proc = this.getReportDispatch();
							Map rst = (Map)cacheReport.get(0);
							Map param = new HashMap();
							param.put("state", RUNING);
							param.put("file_id", rst.get("id"));				
							try {
								this.rptState.updateReportState(param);
							} catch (RuntimeException e) {	//状态没写上，交还进程
								((Map) reportServer.get(proc.keySet().toArray()[0])).put("state", WAITING);
								throw e;
							}
							cacheReport.remove(rst);	
							
							RunReport run = new RunReport(rptState,proc,reportServer,rst);
							run.start();
						}else {
							
							System.out.println("等待线程！！！");
							log.warn("等待线程！！！");
						}	
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	public void run() {		
		
		while(true){
			try{
				Thread.sleep(5000);
				
				if(!this.init){
					this.initTaskDispatch();	
					this.continueRunReport();
					ListenerInternet listener = new ListenerInternet();
					listener.start();
					ReportLoggerServer logger = new ReportLoggerServer();
					logger.start();
				};
				
				log.debug("当前报表服务状态:" + this.reportServer);
				
				this.checkRunReport();
				System.out.println("当前报表服务状态:" + this.reportServer);
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * Takes the first W slot in HashMap iteration order, marks it R, and returns a client for its
	 * server and port. If every slot is R, it sleeps 700 ms and retries by calling itself, so it
	 * blocks until a slot is freed.
	 */
	private Map getReportDispatch()throws Exception{
		
		Map map = new HashMap();
		ClientTask client = null;
		Iterator it = this.reportServer.keySet().iterator();
		while(it.hasNext() && client == null){
			Object key = it.next();
			Map processInfo = (Map) this.reportServer.get(key);
			
			synchronized (this) {
			
				if(processInfo.get("state").equals(WAITING)){	 
				
					String machine = String.valueOf(processInfo.get("server"));
					client = new ClientTask();
					client.setMachine(machine);
					client.setProject(this.prj);
					client.setPort(Integer.valueOf(String.valueOf(processInfo.get("port"))).intValue());
					map.put(key, client);
				
					processInfo.put("state", RUNING);			
					this.reportServer.put(key, processInfo);
					break;
				}
			}
		}
		
		if(map.size() == 0){
			Thread.sleep(700);
			System.out.println("等待线程！！！");
			log.warn("等待线程！！！");
			return this.getReportDispatch();
		}		
				
		return map;
	}
	
	private void continueRunReport(){
		this.rptState.getRuningReport();
	}
	public static void main(String[] args) {
		ReportDispatch dispatch = new ReportDispatch(new ImplXLRState()); 
		
		dispatch.initTaskDispatch();
		System.out.println(dispatch.reportServer);
		System.out.println(dispatch.reportServer.size());
	}
	
	private boolean hasWaitingProc(){
		
		boolean flag = false;
		Iterator it = reportServer.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Map map = (Map)reportServer.get(key);
			if(map.get("state").equals(WAITING)){
				flag = true;
				break;
			}	
		}
		return flag;
	}
}
