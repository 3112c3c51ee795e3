/*
 * An Ant task that lists report objects from the content store and publishes their search paths.
 * Nested param properties are gathered into a map holding url, namespace, user, password and
 * directory. getReportList connects, logs on unless anonymous access is already granted, and
 * queries the directory sorted by default name in ascending order. It then builds the comma-joined
 * list that execute stores in the project property named by id.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_Port;
import com.cognos.developer.schemas.bibus._3.OrderEnum;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;

/**
 * 取得Cognos报表列表。
 */

public class CognosReportList extends Task {

	/* 报表清单 */
	private String reportList = new String();

	/* 报表路径 */
	private String directory;

	/** Ant调用时传递的参数 */
	private HashSet params = new HashSet();

	/* 报表列表 */
	private List reports = new ArrayList();

	private String id = "reportList";

	/**
	 * 执行
	 */
	public void execute() throws BuildException {
		try {
			Iterator it = params.iterator();
			// params is a HashSet, so when two params share a name, which value ends up in the map
			// is not fixed.
			Map map = new HashMap<String, String>();
			while (it.hasNext()) {
				Property p = (Property) it.next();
				map.put(p.getName(), p.getValue());
			}
			this.getReportList(map);
			// When the query finds nothing, the property is set to the empty string.
			this.getProject().setProperty(this.id, this.reportList);
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	public Property createParam() {
		Property p = new Property();
		p.setTaskName("property");
		params.add(p);
		return p;
	}

	/**
	 * 取得Cognos报表列表
	 * 
	 * @param map
	 * @throws Exception
	 */
	public List getReportList(Map map) throws Exception {
		Logon logon;
		ReportServerConnect conn = new ReportServerConnect();
		// String.valueOf turns a missing key into the text "null".
		conn.setUrl(String.valueOf(map.get("url")));
		StringBuffer output = new StringBuffer();
		try {
			conn.connectToCognosServer();
			String nameSpace = String.valueOf(map.get("namespace"));
			String userName = String.valueOf(map.get("user"));
			String pwd = String.valueOf(map.get("password"));

			// The directory param overrides any value given through setDirectory.
			directory = String.valueOf(map.get("directory"));
			// 使用参数中的用户名登录
			boolean flag = Logon.doTestForAnonymous(conn.getCMService());
			logon = new Logon();
			if (!flag) {
				flag = logon.logon(conn.getCMService(), nameSpace, userName,
						pwd);
			}
			// 重新取得连接
			ContentManagerService_Port cmServer = conn.getCMService();
			PropEnum[] props = { PropEnum.searchPath, PropEnum.defaultName };
			Sort[] sortOptions = { new Sort() };
			sortOptions[0].setOrder(OrderEnum.ascending);
			sortOptions[0].setPropName(PropEnum.defaultName);
			BaseClass[] bc = cmServer.query(new SearchPathMultipleObject(
					this.getDirectory()), props, sortOptions,
					new QueryOptions());
			if (bc.length > 0) {
				for (int i = 0; i < bc.length; i++) {
					output.append(bc[i].getSearchPath().getValue()).append(",");
					// reports is never cleared, so a second call on the same instance appends to
					// the earlier list.
					reports.add(bc[i].getSearchPath().getValue());
				}
				reportList = output.toString();
				// Drops the trailing comma, so "a,b," becomes "a,b".
				reportList = reportList.substring(0, reportList.length() - 1);
			}
		} catch (Exception e) {
			throw e;
		}
		return reports;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
