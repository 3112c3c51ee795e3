package com.solvodor.job.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;


/* 类名:DSProject
 * 功能描述:调用DataStage获取作业信息
 */
public class DSProject {

	protected String webServiceUrl = null;
	/**
	 * 功能描述：连接DataStage项目:openProject <功能描述> 连接项目
	 * @param url 
	 * @param domain 
	 * @param userid 
	 * @param password 
	 * @param server 
	 * @param project 
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean init(String url, String domain, String userid, String password, String server, String project) throws Exception{
		webServiceUrl = url;
		String rst = call("openProject",new Object[]{domain,userid,password,server,project});
		// Only the exact reply "ok" counts as success; any other text becomes the exception
		// message.
		if(!"ok".equals(rst))throw new Exception(rst);
		return true;
	}
	
	/**
	 * 功能描述：获取作业列表 getJobList
	 * @return String[] 多个作业名;使用","区分
	 */
	public String[] getJobList() throws Exception{
		String rst = call("getJobList",new Object[]{});
		// A reply beginning with "Error" is raised as an exception; otherwise it is a
		// comma-separated list of job names.
		if(rst.startsWith("Error"))throw new Exception(rst);
		// An empty reply yields a one-element array holding "", not an empty array.
		return rst.split(",");
	}

	/**
	 * 功能描述：获取作业信息 <功能描述> getJobInfo 以下字段会被填充
	 * name 作业名称
	 * desc 作业描述
	 * id 作业ID
	 * status 作业状态
	 * starttime 作业开始执行时间
	 * endtime 作业执行结束时间
	 * elapsed 作业执行总时长
	 * statusdesc 作业状态描述
	 * @param job 作业信息,name为作业名称,status为作业状态(为空时按空串查询)
	 * @return Map 填充后的作业信息
	 * @throws Exception
	 */
	public Map getJobInfo(Map job) throws Exception{
		String jobName = (String)job.get("name");
		String jobStatus = (String)job.get("status");
		// A missing status is sent as an empty string rather than null.
		jobStatus = jobStatus == null?"":jobStatus;
		String rst = call("getJobInfo",new Object[]{jobName,jobStatus});
		if(rst.startsWith("Error"))throw new Exception(rst);
		// The reply is Base64 text of "key=value&key=value" pairs, decoded with the platform
		// default charset. "&amp;" is swapped for a marker before splitting on "&" and restored as
		// "&" afterwards. For example "desc=A&amp;B&id=5" gives desc "A&B" and id "5".
		rst = new String(java.util.Base64.getMimeDecoder().decode(rst));
		rst = rst.replaceAll("&amp;", "`!@");
		String[] s = rst.split("&");
		for (int i = 0; i < s.length; i++) {
			String[] ss = s[i].split("=");
			// Pairs with no value, such as "id=" or "id", are skipped and leave any existing entry
			// unchanged.
			if(ss.length > 1)job.put(ss[0], ss[1].replaceAll("`!@", "&"));			
		}
		// This runs after the merge, so a status from the reply overrides the one passed in.
		job.put("statusdesc", getJobStatusDesc((String)job.get("status")));
		return job;
	}
	
	/**
	 * 功能描述：获取 作业错误日志 <功能描述> getJobReport
	 * @param job 作业信息,name为作业名
	 * @return String
	 */
	public String getJobReport(Map job)throws Exception{
		String jobName = (String)job.get("name");
		String rst = call("getJobReport",new Object[]{jobName,"2"});
		if(rst.startsWith("Error"))throw new Exception(rst);
		rst = new String(java.util.Base64.getMimeDecoder().decode(rst));
		// The decoded report is both stored in job under "report" and returned.
		job.put("report", rst);
		return rst;
	}
	
	/**
	 * 功能描述：调用datastage WebService的入口(Axis SOAP rpc调用,返回应答文本)
	 * @throws Exception 
	 */
	private String call(String method,Object[] params) throws Exception {
		Call call = (Call)new Service().createCall();
		call.setTargetEndpointAddress(new java.net.URL(webServiceUrl));
		call.setOperationName(method);
		return (String)call.invoke(params);
	}
	
	/**
	 * 功能描述：获取作业状态描述 <功能描述> getJobStatusDesc
	 * @return String
	 */
	private String getJobStatusDesc(String jobStatus){
		// A null status maps to "UNKNOW", and codes not listed below are returned unchanged.
		if(jobStatus == null)return "UNKNOW";
//		0 作业启动运行．
		if("0".equals(jobStatus))return "RUNNIN";
//		1 作业成功完成．
		if("1".equals(jobStatus))return "RUNOK";
//		2 作业完成，但有一个或多个警告．
		if("2".equals(jobStatus))return "RUNWARN"; 
//		3 作业失败．要得到更多信息，请参考日志．
		if("3".equals(jobStatus))return "RUNFAILED";
//		11 编译成功．
		if("11".equals(jobStatus))return "VALOK";
//		12 编译通过，但有一个或多个警告．
		if("12".equals(jobStatus))return "VALWARN";
//		13 编译失败．要获取更多信息，请参考日志．
		if("13".equals(jobStatus))return "VALFAILED";
//		21 作业重置成功．
		if("21".equals(jobStatus))return "RESET";
//		96 作业瘫痪．
		if("96".equals(jobStatus))return "CRASHED";
//		97 作业中止．
		if("97".equals(jobStatus))return "STOPPED";
//		98 作业不可运行．
		if("98".equals(jobStatus))return "NOTRUNNABLE";
//		99 作业未运行．
		if("99".equals(jobStatus))return "NOTRUNNING";
		return jobStatus;
	}

	public static void main(String args[])throws Exception{
		long t = System.currentTimeMillis();
		DSProject ds = new DSProject();
		ds.init(args.length > 0 ? args[0] : "http://dsserver.example:8081/DSAPIWAD.DSAPIService/soap/IDSAPIService", "dsserver.example:9080", "USERID", "PASSWORD", "DSSERVER","HDC");
		String[] js = ds.getJobList();
		Map job;
		for (int i = 0; i < js.length; i++) {
			try{
				job = new HashMap();
				job.put("name", js[i]);
				ds.getJobInfo(job);
				System.out.println(MessageFormat.format("{0}:{1};id={2},status={3};starttime={4};endtime={5};elapsed={6}", job.get("name"), job.get("desc"), job.get("id"), job.get("status"), job.get("starttime"), job.get("endtime"), job.get("elapsed")));				
			}catch (Exception e) {
			}
		}
		System.out.println(System.currentTimeMillis()-t);
		
		t = System.currentTimeMillis();
		for (int i = 0; i < js.length; i++) {
			try{
				job = new HashMap();
				job.put("name", js[i]);
				ds.getJobInfo(job);
				System.out.println(MessageFormat.format("{0}:{1};id={2},status={3};starttime={4};endtime={5};elapsed={6}", job.get("name"), job.get("desc"), job.get("id"), job.get("status"), job.get("starttime"), job.get("endtime"), job.get("elapsed")));				
			}catch (Exception e) {
			}
		}
		System.out.println(System.currentTimeMillis()-t);
	}
}
