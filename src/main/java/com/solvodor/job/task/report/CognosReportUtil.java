/*
 * Runs a report on the report server and writes its output to a local file. createReportFile first
 * calls init, which creates the connection and the extension-to-format table and stores both in
 * static fields shared by every instance. It then logs on, picks the output format from the target
 * file's extension, removes the control keys from the map and turns the remaining entries into
 * report parameters. It waits for a report service, runs the report with the options from
 * createRunOptions and, when the reply is complete, writes the decoded or re-encoded pages to the
 * file. isLogin, isRelogin and isReConnect are per instance and steer logging on and reconnecting.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.cognos.developer.schemas.bibus._3.AsynchOptionEnum;
import com.cognos.developer.schemas.bibus._3.AsynchOptionInt;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.OutputEncapsulationEnum;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.ReportSaveAsEnum;
import com.cognos.developer.schemas.bibus._3.ReportService_Port;
import com.cognos.developer.schemas.bibus._3.RunOptionBoolean;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionOutputEncapsulation;
import com.cognos.developer.schemas.bibus._3.RunOptionSaveAs;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * 生成Cognos报表任务Java工具类
 */
public class CognosReportUtil {
	/** 传入的报表生成参数对象 */
	private Map parameter;

	/** Cognos连接 */
	private static ReportServerConnect conn;

	/** Cognos连接URL */
	private String url;

	/** 报表导出格式 */
	private static Map rptFormat = new HashMap();

	/**
	 * Set through setRelogin; the next createReportFile then logs on again and throws if that
	 * logon fails.
	 */
	private boolean isRelogin = false;

	/**
	 * Becomes true after the first successful logon; a failed first logon does not stop the run,
	 * and only a failed relogin throws.
	 */
	private boolean isLogin = false;

	/* 是否重新连接服务器 */
	private boolean isReConnect = false;

	// 报表等待超时时间
	private long requestTimeout = 600l;

	/** 登录对象 */
	private Logon logon = new Logon();

	/**
	 * 构造方法
	 */
	public CognosReportUtil() {
	}

	/**
	 * 构造方法
	 * 
	 * @param url
	 */
	public CognosReportUtil(String url) {
		this.url = url;
	}

	/**
	 * 生成文件
	 * 
	 * @param map
	 * @return boolean
	 * @throws Exception
	 */
	public boolean createReportFile(Map map) throws Exception {
		String fileName = "";
		// A copy is printed so that the password is kept out of the log; the caller's map still
		// holds "pwd" until it is removed below.
		Map shown = new HashMap(map);
		shown.remove("pwd");	// 不打印密码
		System.out.println("传入参数:" + shown);
		try {
			init();
		} catch (Exception e) {
			throw new Exception("初始化连接服务失败!!" + e);
		}

		// 登录Cognos
		if (!isLogin) {
			if (logonCognosServer(map)) {
				this.isLogin = true;
			}
		} else if (isRelogin) {
			if (logonCognosServer(map)) {
				this.isRelogin = false;
			}
		}

		if (isRelogin) {
			throw new Exception("不能正确登录Cognos服务器!");
		}

		// 取得产生报表文件路径
		fileName = (String) map.get("fileName");
		File file = new File(fileName);

		// 取得报表导出扩展名称
		String name = getExtendName(file.getName());

		// 取得报表名称
		String rptObj = (String) map.get("rptPath");

		// 要生成的报表格式
		String format = "";
		try {
			// Looks up the extension: "out.XLS" gives "xls" and the format "singleXLS", while an
			// unknown extension such as "txt" yields null and falls back to HTML.
			format = (String) rptFormat.get(name);
			if (format == null) {
				System.out.println("报表格式未指定,启用默认格式:HTML");
				format = (String) rptFormat.get("html");
			}
		} catch (Exception e) {
			System.out.println("报表格式未指定,启用默认格式:HTML");
			format = (String) rptFormat.get("html");
		}
		// 要生成的报表视图
		String view = (String) map.get("view");

		// 需要去除的参数项
		map.remove("fileName");
		map.remove("rptPath");
		map.remove("namespace");
		map.remove("view");
		map.remove("user");
		map.remove("pwd");
		map.remove("");

		System.out.println("报表[" + file.getName() + "]正在生成中.............");

		// 定义报表参数
		ParameterValue[] parameters = new ParameterValue[map.size()];
		// 取参数,并进行参数封装，传递给Cognos Server
		Iterator it = map.keySet().iterator();
		int i = 0;
		while (it.hasNext()) {
			String key = (String) it.next();
			Object tempObj = map.get(key);
			ParmValueItem[] item = new ParmValueItem[1];
			String value = ""; // useValue
			String display = ""; // displayValue

			// 判断传入的参数的类型，可以是map,list,String
			if (tempObj instanceof Map) {
				value = (String) (((Map) tempObj).get("useValue"));
				display = (String) (((Map) tempObj).get("displayValue"));
				item[0] = createParamItem(value, display);
			} else if (tempObj instanceof List) {
				List list = (List) tempObj;
				item = new ParmValueItem[list.size()];
				for (int index = 0; index < list.size(); index++) {
					Map values = (Map) list.get(index);
					value = (String) values.get("useValue");
					if (values.get("displayValue") == null) {
						display = value;
					} else {
						display = (String) values.get("displayValue");
					}
					item[index] = createParamItem(value, display);
				}
			} else {
				value = String.valueOf(tempObj);
				display = value;
				item[0] = createParamItem(value, display);
			}

			ParameterValue pv = new ParameterValue();
			pv.setName(key);
			pv.setValue(item);
			parameters[i] = pv;
			i++;
		}
		Option[] runOptions = createRunOptions(rptObj, view, format);

		// 调用服务，创建报表
		ReportService_Port repService = null;
		long currTime = System.currentTimeMillis();
		// Retries every 100 ms until a service is returned; with the default requestTimeout of 600
		// the limit is 600000 ms, after which it throws.
		while (null == repService) {
			try {
				repService = conn.getReportService();
			} catch (Exception e) {
				repService = null;
				try {
					Thread.sleep(100);
				} catch (Exception e1) {
				}
				if ((System.currentTimeMillis() - currTime) > requestTimeout * 1000) {
					throw new Exception("don't get report service,request timeout: "
							+ requestTimeout + "s.");
				}
			}
		}
		try {
			AsynchReply res = repService.run(new SearchPathSingleObject(rptObj),
					parameters, runOptions);

			// 对返回结果进行处理
			if (res.getStatus() == AsynchReplyStatusEnum.complete) {
				AsynchDetailReportOutput reportOutput = null;
				// Takes the first report-output detail and ignores the others.
				for (int j = 0; j < res.getDetails().length; j++) {
					if (res.getDetails()[j] instanceof AsynchDetailReportOutput) {
						reportOutput = (AsynchDetailReportOutput) res
								.getDetails()[j];
						break;
					}
				}
				// Opening the stream creates or truncates the target before the content is
				// checked.
				FileOutputStream outputStream = new FileOutputStream(file);
				String[] data = reportOutput.getOutputPages();
				// PDF and CSV arrive Base64-encoded in the first page only. If that page contains
				// "<html", a prompt page came back instead, so the file is deleted and the run
				// fails.
				if (format.equals("PDF") || format.equals("CSV")) {
					if (data[0].indexOf("<html") != -1) {
						outputStream.close();
						file.delete();
						throw new Exception("参数不完整！！缺少运行查询参数出现提示页!");
					}
					outputStream.write(Base64.decode(data[0]));
				} else {
					// Text formats have every "utf-8" replaced by "gb2312" and are then encoded
					// as GBK, matching that declaration.
					for (int idx = 0; idx < data.length; idx++) {
						String tmp = data[idx];
						tmp = tmp.replaceAll("utf-8", "gb2312");
						outputStream.write(tmp.getBytes("GBK"));
					}
				}
				outputStream.flush();
				outputStream.close();

				// 释放引用
				outputStream = null;
				reportOutput = null;
				res = null;
				System.out.println("[" + file.getName() + "]生成完毕!");
				System.out.println("存放路径:" + file.getAbsolutePath());
				return true;
			}
			return false;	// 未完成，没有生成文件
		} catch (AxisFault e) {
			// Reduces the fault to its messageString text and appends the SOAP headers when
			// present.
			String exmsg = CognosException.convertToString(e);
			if (null != e.getHeaders()) {
				exmsg += "\n========\nHeader:\n========" + e.getHeaders().toString();
			}
			throw new Exception("SOAP异常:" + exmsg);
		} catch (IOException e) {
			throw new Exception("读写文件发生异常:" + e);
		}
	}

	/**
	 * 生成文件
	 * 
	 * @return boolean
	 * @throws Exception
	 */
	public boolean createReportFile() throws Exception {
		return createReportFile(parameter);
	}

	/**
	 * 初始化
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		// Reconnects on every call while isReConnect is true, since nothing here resets it. The
		// format table is filled in the same branch after connecting, so it stays empty until a
		// connection succeeds.
		if (conn == null || isReConnect) {
			System.out.println("初始化连接.........");
			conn = new ReportServerConnect();
			conn.setUrl(url);
			conn.connectToCognosServer();
			rptFormat.put("pdf", "PDF");
			rptFormat.put("html", "HTML");
			rptFormat.put("csv", "CSV");
			rptFormat.put("xls", "singleXLS");
			rptFormat.put("xml", "XML");
		}
	}

	/**
	 * 取得参数
	 * 
	 * @return
	 */
	public Map getParameter() {
		return parameter;
	}

	/**
	 * 设置参数
	 * 
	 * @param parameter
	 */
	public void setParameter(Map parameter) {
		this.parameter = parameter;
	}

	/**
	 * 取得Cognos URL
	 * 
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * 设置Cognos URL
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 创建报表配置
	 * 
	 * @param repPath
	 * @param viewName
	 * @param format
	 * @return
	 */
	private Option[] createRunOptions(String repPath, String viewName,
			String format) {
		// Six options sit in fixed slots. Slot 0 is either saveOutput set to false or, when a view
		// name is given, a saveAs that stores the output as a report view. Slots 1 to 5 set the
		// format, no encapsulation, both wait thresholds to 0 and prompting off.
		Option[] runOptions = new Option[6];
		// 选项设置 根据输入的名称进行读取
		if (StringUtils.isBlank(viewName)) {
			RunOptionBoolean saveOutput = new RunOptionBoolean();
			saveOutput.setName(RunOptionEnum.saveOutput);
			saveOutput.setValue(false);
			runOptions[0] = saveOutput;

		} else {
			RunOptionSaveAs saveAs = new RunOptionSaveAs();
			MultilingualToken[] tokens = new MultilingualToken[1];
			// The view's parent is the path before the first "/report", so
			// "/content/folder/report" gives "/content/folder". A path without "/report" makes
			// indexOf return -1, and substring then throws.
			String spackagePath = repPath.substring(0,
					repPath.indexOf("/report"));
			tokens[0] = new MultilingualToken();
			tokens[0].setLocale("en-us");
			tokens[0].setValue(viewName);
			saveAs.setName(RunOptionEnum.saveAs);
			saveAs.setObjectClass(ReportSaveAsEnum.reportView);
			saveAs.setObjectName(tokens);
			saveAs.setParentSearchPath(spackagePath);
			runOptions[0] = saveAs;
		}
		RunOptionStringArray outputFormat = new RunOptionStringArray();
		outputFormat.setName(RunOptionEnum.outputFormat);
		outputFormat.setValue(new String[] { format });
		runOptions[1] = outputFormat;
		RunOptionOutputEncapsulation outputEncapsulation = new RunOptionOutputEncapsulation();
		outputEncapsulation.setName(RunOptionEnum.outputEncapsulation);
		outputEncapsulation.setValue(OutputEncapsulationEnum.none);
		runOptions[2] = outputEncapsulation;
		AsynchOptionInt primaryWait = new AsynchOptionInt();
		primaryWait.setName(AsynchOptionEnum.primaryWaitThreshold);
		primaryWait.setValue(0);
		runOptions[3] = primaryWait;
		AsynchOptionInt secondaryWait = new AsynchOptionInt();
		secondaryWait.setName(AsynchOptionEnum.secondaryWaitThreshold);
		secondaryWait.setValue(0);
		runOptions[4] = secondaryWait;
		RunOptionBoolean prompt = new RunOptionBoolean();
		prompt.setName(RunOptionEnum.prompt);
		prompt.setValue(false);
		runOptions[5] = prompt;
		return runOptions;
	}

	/**
	 * 创建报表参数
	 * 
	 * @param useValue
	 * @param displayValue
	 * @return
	 */
	private SimpleParmValueItem createParamItem(String useValue,
			String displayValue) {
		SimpleParmValueItem item = new SimpleParmValueItem();
		item.setDisplay(displayValue);
		item.setUse(useValue);
		return item;
	}

	/**
	 * 返回扩展名称
	 * 
	 * @param fileName
	 * @return
	 */
	private String getExtendName(String fileName) {
		String extName = "";
		// Takes the text after the last dot in lower case, so "a.b.PDF" gives "pdf". A name with
		// no dot is returned whole, which misses the format table and so falls back to HTML.
		String[] names = fileName.split("\\.");
		extName = names[names.length - 1];
		extName = extName.toLowerCase();
		return extName;
	}

	/**
	 * 设置是否登录
	 * 
	 * @param isLogin
	 */
	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	/**
	 * 设置重新连接服务器
	 * 
	 * @param isReConnect
	 */
	public void setReConnect(boolean isReConnect) {
		this.isReConnect = isReConnect;
	}

	public void setRelogin(boolean isRelogin) {
		this.isRelogin = isRelogin;
	}

	/**
	 * 登陆Cognos服务器
	 * 
	 * @param map
	 * @return
	 */
	public boolean logonCognosServer(Map map) {
		String namespace = "";
		String uid = "";
		String pwd = "";
		// The namespace defaults to "Default". A named logon is tried only for a non-blank user,
		// anonymous access is tested if that did not succeed, and any exception returns false.
		if (map.get("namespace") != null) {
			namespace = String.valueOf(map.get("namespace"));
		} else {
			namespace = "Default";
		}
		if (map.get("user") != null) {
			uid = String.valueOf(map.get("user"));
		}
		if (map.get("pwd") != null) {
			pwd = String.valueOf(map.get("pwd"));
		}

		boolean flag = false;
		try {
			// init also reconnects here while isReConnect is set.
			init();
			if (StringUtils.isNotBlank(uid)) {
				flag = logon.logon(conn.getCMService(), namespace, uid, pwd);
			}
			if (!flag) {
				flag = Logon.doTestForAnonymous(conn.getCMService());
			}
			return flag;
		} catch (Exception e) {
			return false;
		}
	}
}
