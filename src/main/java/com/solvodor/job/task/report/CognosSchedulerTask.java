/*
 * Registers a report schedule on a report server as an Ant task. Ant fills the attributes through
 * the setters, and setParameters parses its text into a map at once. execute first gets a
 * ReportServerScheduler from getReportServerScheduler, which reuses the one stored in the project
 * under refId or connects a new one to server. It then parses startOnDate and endOnDate into
 * calendars and passes them, with every other attribute or its field default, to setSchedule. The
 * boolean result is only logged, and any exception fails the build as a BuildException.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.AddressSMTP;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CognosSchedulerTask extends Task {
	
	private String server;
	private String refId;
	
	/**
	 * Looks in the project references first, so tasks sharing one refId share one connected
	 * scheduler. With refId null, each call connects a new one and stores nothing. If something of
	 * another type is stored under refId, the cast throws ClassCastException, which execute turns
	 * into a BuildException.
	 */
	private ReportServerScheduler getReportServerScheduler() throws Exception{
		ReportServerScheduler rst = null;
		if(refId !=null){
			rst = (ReportServerScheduler) getProject().getReference(refId);
			if(rst != null){
				return rst;
			}
		}


		// The connection is opened before the scheduler is stored. A failed connect therefore
		// throws before addReference, leaves nothing under refId, and lets the next task try
		// again.
		rst = new ReportServerScheduler();
		ReportServerConnect conn = new ReportServerConnect();
		conn.setUrl(server);
		conn.connectToCognosServer();
		rst.setConnection(conn);

		if(refId != null){
			getProject().addReference(refId, rst);
		}
		
		return rst;
	}
	
	public void execute(){
		try {
			
			// Both dates must match this pattern. An unset date or text that does not match makes
			// parse throw, and the catch below turns that into a BuildException.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The scheduler is fetched, and if needed connected, before the dates are checked, so
			// bad dates still cost a connection.
			ReportServerScheduler schedule = getReportServerScheduler();
			
			Date scheduleStartDate = sdf.parse(startOnDate);
			Date scheduleEndDate = sdf.parse(endOnDate);
			long scheduleTimeInMillis =  scheduleStartDate.getTime();
			scheduleStartDate.setTime(scheduleTimeInMillis);
			// The calendar uses the default time zone, the same zone parse used, so the wall-clock
			// time of the text is kept.
			GregorianCalendar startTime = new GregorianCalendar();
			startTime.setTime(scheduleStartDate);
			
			
			// The end passed on is endOnDate as given.
			GregorianCalendar endTime = new GregorianCalendar();
			endTime.setTime(scheduleEndDate);
			
			// Arguments are positional and must stay in the order of setSchedule's parameters.
			// Attributes that were never set go in as their field defaults, for example outFormat
			// "HTML", runPeriod "minute" and runFreq "4".
			boolean rst = schedule.setSchedule(report, 
							outFormat,
							pageOrientation,
							paper,
							delivery,
							printerName,
							saveAsName,
							emails,
							weekDay,
							monthlyStartDate,
							startMonth,
							relativeWeekValue,
							relativeDayValue,
							runPeriod,
							runFreq,
							dailyMonthlyYearly,
							startTime,
							endTime,
							endOnTime,
							nameSpace,
							user,
							password,
							parameters);
			// A false result is logged through the project at info level and does not fail the
			// build.
			this.getProject().log("set schduler: " + rst);	
		} catch (Exception e) {
			// The stack trace goes only to standard error, because the BuildException carries just
			// the message text.
			e.printStackTrace();
			throw new BuildException(e.getMessage());
			
		}
		
	}
	
	
	private String report ; // 报表的路径
	
	public String getReport() {
		return report;
	}
	public void setReport(String report) {
		this.report = report;
	}
		
	//报表输出格式: HTMLFragement HTML  PDF EXCEL等
	private String outFormat = "HTML";
	public String getOutFormat() {
		return outFormat;
	}
	public void setOutFormat(String outFormat) {
		this.outFormat = outFormat;
	}
	
	//报表输出方向: portrait landscape
	private String pageOrientation  = "";
	public String getPageOrientation() {
		return pageOrientation;
	}
	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}
	
	//报表输出页面: executive statement A3 A4 TABLOID LETTER
	private String paper = "";	
	
	public String getPaper() {
		return paper;
	}
	public void setPaper(String paper) {
		this.paper = paper;
	}
	
//	报表输出方式：saveas printer
//	printerName 打印机名称，打印报表时必须提供
//	saveAsName保存路径及文件。 例子：C:\\Output\\example.pdf
	private String delivery = "saveas";
	
	private String printerName = "";
	
	private String saveAsName = "";
	
	public String getDelivery() {
		return delivery;
	}
	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}
	public String getPrinterName() {
		return printerName;
	}
	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
	/**
	 * Ant finds attributes by setter name, so the attribute is saveasName while the field is
	 * saveAsName.
	 */
	public String getSaveasName() {
		return saveAsName;
	}
	public void setSaveasName(String saveasName) {
		this.saveAsName = saveasName;
	}
	
	//报表输出邮件的地址
	private AddressSMTP[] emails = new AddressSMTP[0];

	
	public AddressSMTP[] getEmails() {
		return emails;
	}
	public void setEmails(AddressSMTP[] emails) {
		this.emails = emails;
	}
	
	//调度作业的周期 每周或每月
	// www=weekly;
	// mmm=monthly
	//weekly时，必须说明weekly代表周的第几天 
	int weekDay = 6; //周日=0，周一=1，周二=2,周三=3,周四=4,周五=5,周六=6
	private String monthlyStartDate = "";
	private String startMonth = "january";
	private String relativeWeekValue  = "";
	private String relativeDayValue = "";
	
	
	public int getWeekDay() {
		return weekDay;
	}
	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}
	public String getMonthlyStartDate() {
		return monthlyStartDate;
	}
	public void setMonthlyStartDate(String monthlyStartDate) {
		this.monthlyStartDate = monthlyStartDate;
	}
	public String getStartMonth() {
		return startMonth;
	}
	public void setStartMonth(String startMonth) {
		this.startMonth = startMonth;
	}
	public String getRelativeWeekValue() {
		return relativeWeekValue;
	}
	public void setRelativeWeekValue(String relativeWeekValue) {
		this.relativeWeekValue = relativeWeekValue;
	}
	public String getRelativeDayValue() {
		return relativeDayValue;
	}
	public void setRelativeDayValue(String relativeDayValue) {
		this.relativeDayValue = relativeDayValue;
	}
	
	
	// 触发作业的时间间隔，默认为4分钟执行一次，可以是分、时和天
	private String runPeriod = "minute";
	private String runFreq = "4";
	//daily monthly
	private String dailyMonthlyYearly = "ByDay";
	
	public String getRunPeriod() {
		return runPeriod;
	}
	public void setRunPeriod(String runPeriod) {
		this.runPeriod = runPeriod;
	}
	public String getRunFreq() {
		return runFreq;
	}
	public void setRunFreq(String runFreq) {
		this.runFreq = runFreq;
	}
	public String getDailyMonthlyYearly() {
		return dailyMonthlyYearly;
	}
	public void setDailyMonthlyYearly(String dailyMonthlyYearly) {
		this.dailyMonthlyYearly = dailyMonthlyYearly;
	}
	
	
	
	
		

	//定时任务调度开始日期
	private String startOnDate ; // yyyy-MM-dd HH:mm:ss
	private String endOnDate;
	private String endOnTime = "onDate";
	
	public String getStartOnDate() {
		return startOnDate;
	}
	public void setStartOnDate(String startOnDate) {
		this.startOnDate = startOnDate;
	}
	public String getEndOnDate() {
		return endOnDate;
	}
	public void setEndOnDate(String endOnDate) {
		this.endOnDate = endOnDate;
	}
	public String getEndOnTime() {
		return endOnTime;
	}
	public void setEndOnTime(String endOnTime) {
		this.endOnTime = endOnTime;
	}
	
	
	//调度作业运行的Cognos Namespace Name and Password
	private String nameSpace = "Default";  // Cognos Namespace
	private String user = ""; // Cognos user ID
	private String password = ""; // Cognos user password
	
	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	// 参数传入格式  a=a&b=[1,2]  等号左边为参数名，右边为实际参数 ，
	// []内为复选参数，两个及以上时用逗号分隔
	private Map parameters = new HashMap();

	/**
	 * Returns the parsed map's toString, not the text that was set. For example "a=1&b=[2,3]"
	 * reads back in the form {a=1, b=[{useValue=2}, {useValue=3}]}, and HashMap order is not
	 * fixed.
	 */
	public String getParameters() {
		return parameters.toString();
	}
	/**
	 * Parsing happens when the attribute is set, and each call replaces the whole map.
	 */
	public void setParameters(String parameters) {
		this.parameters = transParameter(parameters);
	}
	
	
	public String getRefId() {
		return refId;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	
	
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	
	
	/**
	 * Splits "a=a&b=[1,2]" into a -> "a" and b -> a list of single-entry maps {useValue=1}, {useValue=2}. Null
	 * or empty input gives an empty map. A part without "=" maps to an empty string. Only the text
	 * between the first and second "=" is kept as the value. Brackets count only when both "[" and
	 * "]" appear; otherwise the value is kept as written. A repeated name replaces its earlier
	 * value.
	 */
	private Map transParameter(String param){
		Map para = new HashMap();
		if(param != null && !"".equals(param)){
			// split drops trailing empty parts, so "a=1&" gives one part. An empty middle part, as
			// in "a=1&&b=2", becomes the key "" with value "".
			String[] params = param.split("&");
			for(int i=0;i<params.length;i++){
				// "=x" gives the key "" with value "x". "a=" splits to just "a" because the
				// trailing empty part is dropped, so it takes the length-below-2 branch.
				String[] paraminfo = params[i].split("=");
				
				if(paraminfo.length <2){
					para.put(paraminfo[0], "");
				}else{
					String value = paraminfo[1];
					// Both brackets are needed, so "[1" is stored as the plain string "[1".
					if(value.indexOf("[")==-1||value.indexOf("]")==-1){
						para.put(paraminfo[0], paraminfo[1]);
					}else{
						List list = new ArrayList();
						// Every bracket is removed wherever it sits. For example "x[1]y,2" becomes
						// "x1y,2" and yields the two values "x1y" and "2".
						value = value.replaceAll("\\[","");
						value = value.replaceAll("\\]","");
						
						// "[]" leaves "", which split turns into one element, so the list holds a
						// single map with useValue "".
						String[] values = value.split(",");
						for(int j=0;j<values.length;j++){
							Map map = new HashMap();
							map.put("useValue", values[j]);
							list.add(map);
						}
						para.put(paraminfo[0], list);
					}
				}
			}
		}
		return para;
	}
	
}
