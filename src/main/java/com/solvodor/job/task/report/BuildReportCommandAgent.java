/*
 * Runs a report build as a remote Ant server command and carries its outcome back as a serialized
 * ReportResult. Ant fills the report design, format, parameters and reference ids through the
 * setters and addConfiguredProperty, and validate then normalises the format. execute looks up the
 * engine and the optional data source among the project references, builds the report, writes the
 * serialized result into resultStream and records its size in contentLength. The response getters
 * read those two fields, so they depend on execute having run first. respond reads the returned
 * object through a stream that resolves only a short list of classes, and logs any failure.
 */
package com.solvodor.job.task.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.AbstractCommand;
import net.sf.antcontrib.antserver.commands.PropertyContainer;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * 报表服务端任务执行代理
 */
public class BuildReportCommandAgent extends AbstractCommand implements
		Command {
	/** 报表映射 */
	private Map reportDesign;
	/** 报表参数 */
	private Map parameters = new HashMap();
	/** 默认报表引擎引用ID */
	private String reportEngineRef = null;
	/** 默认数据源引用ID */
	private String dataSourceRef = null;
	/** 报表导出格式 */
	private String format;
	/** 任务执行内容长度 */
	private long contentLength = 0;
	/** 任务执行结果 */
	private ReportResult result;
	/** 任务执行结果流 */
	private ByteArrayOutputStream resultStream;

	private static final long serialVersionUID = 1L;

	/** 报表导出格式 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/** 报表参数 */
	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	/** 默认报表引擎引用ID */
	public String getReportEngineRef() {
		return reportEngineRef;
	}

	public void setReportEngineRef(String reportEngineRef) {
		this.reportEngineRef = reportEngineRef;
	}

	public ReportResult getResult() {
		return result;
	}

	public void setResult(ReportResult result) {
		this.result = result;
	}

	public ByteArrayOutputStream getResultStream() {
		return resultStream;
	}

	public void setResultStream(ByteArrayOutputStream resultStream) {
		this.resultStream = resultStream;
	}

	/* 报表映射 */
	public Map getReportDesign() {
		return reportDesign;
	}

	public void setReportDesign(Map reportDesign) {
		this.reportDesign = reportDesign;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/** 数据源引用ID */
	public String getDataSourceRef() {
		return dataSourceRef;
	}

	public void setDataSourceRef(String dataSourceRef) {
		this.dataSourceRef = dataSourceRef;
	}

	/**
	 * The reserved name "__page" is dropped. A repeated name collects its values in one array, so
	 * a, b, c under one name becomes {a, b, c}.
	 */
	public void addConfiguredProperty(PropertyContainer property) {
		if (property.getName().equals("__page"))
			return;
		// 同名参数合并为数组
		if (parameters.containsKey(property.getName())) {
			Object value = parameters.get(property.getName());
			parameters.put(property.getName(), BuildReportCommand.addValue(value, property.getValue()));
		} else {
			parameters.put(property.getName(), property.getValue());
		}
	}

	/**
	 * The engine gets a data source only when dataSourceRef is set. When that reference is not
	 * found, the engine receives null. On failure the exception propagates before resultStream is
	 * replaced, so nothing new is sent back for that run.
	 */
	public boolean execute(Project project, long contentLength,
			InputStream content) throws Throwable {
		ReportEngine engine;
		// Created before the try so that both the success path and the failure path can set its
		// flag; on failure it is never written out, and only the exception leaves the method.
		ReportResult reportResult = new ReportResult();
		try {
			engine = getReportBuilder(project);
			if (dataSourceRef != null)
				engine.setDataSource(getReportDataSource(project));
			engine.reportBuild(reportDesign, format, parameters);
			reportResult.setResultFlag("true");
		} catch (Exception e) {
			reportResult.setResultFlag("false");
			throw e;
		}
		// A fresh buffer for each run, so bytes from an earlier execute are not sent again with
		// this result.
		resultStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(resultStream);
		oos.writeObject(reportResult);
		// getContentLength and getResponseContentLength both return this same count.
		this.contentLength = resultStream.size();
		oos.flush();
		oos.close();
		return true;
	}

	public void validate(Project prj) {
		// The comparison is case-sensitive: null, "htm" and "html" become "pdf" with a warning,
		// while "HTML" or any other value passes through unchanged.
		if (format == null || "htm".equals(format) || "html".equals(format)) {
			prj.log("batchReport not support " + format
					+ " format! PDF instead of it", Project.MSG_WARN);
			format = "pdf";
		}
	}

	public long getContentLength() {
		return contentLength;
	}

	public InputStream getReponseContentStream() throws IOException {
		// 返回传递结果信息
		return new ByteArrayInputStream(resultStream.toByteArray());
	}

	public long getResponseContentLength() {
		return contentLength;
	}

	public boolean respond(Project project, long contentLength,
			InputStream contentStream) throws IOException {
		// 从客户端获取执行结果对象
		ObjectInputStream ois = createResultInputStream(contentStream);
		try {
			result = (ReportResult) ois.readObject();
			// Any flag other than exactly "true", including null, counts as a failure, and its
			// errorInfo is logged.
			if (!"true".equals(result.getResultFlag())) {
				project.log(result.getErrorInfo(), Project.MSG_ERR);
			}
		} catch (Exception e) {
			project.log(e.getMessage(), Project.MSG_ERR);
			e.printStackTrace();
		}
		try {
			if (resultStream != null)
				resultStream.close();
		} catch (IOException e) {
		}
		// Returns false on every path, including after a successful read.
		return false;
	}

	private static ObjectInputStream createResultInputStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			// Resolves only arrays of primitives, ReportResult and its arrays, and classes
			// directly in java.lang and their arrays; anything else raises InvalidClassException
			// before super.resolveClass is reached. For example, "[[I" gives dims 2 and base "I",
			// which is allowed. "[Ljava.lang.String;" strips to "java.lang.String", whose last dot
			// is at index 9, the length of "java.lang", so it is allowed.
			// "java.lang.reflect.Proxy" has its last dot at index 17 and is rejected.
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int dims = 0;
				while (dims < name.length() && name.charAt(dims) == '[')
					dims++;
				String base = name.substring(dims);
				if (dims > 0 && base.startsWith("L") && base.endsWith(";"))
					base = base.substring(1, base.length() - 1);
				// A one-character base is a primitive type code, and it is accepted only inside an
				// array name.
				boolean allowed = (dims > 0 && base.length() == 1)
						|| ReportResult.class.getName().equals(base)
						|| (base.lastIndexOf('.') == "java.lang".length() && base
								.startsWith("java.lang."));
				if (!allowed)
					throw new InvalidClassException(name,
							"class not permitted in report result");
				return super.resolveClass(desc);
			}
		};
	}

	private ReportEngine getReportBuilder(Project project) throws Exception {
		// The engine must be registered as a project reference under reportEngineRef; a missing
		// one throws, and an object of another type fails the cast.
		Object obj = project.getReference(reportEngineRef);
		if (obj == null)
			throw new Exception("Report Engine not init.");
		return (ReportEngine) obj;
	}

	/**
	 * Returns null with a warning if the reference is missing. The referenced object must be a
	 * BasicDataSource, otherwise the cast throws. Synchronized so that only one thread at a time
	 * probes and closes the shared pool. A probe that fails again after the pool was reset throws.
	 */
	private synchronized DataSource getReportDataSource(Project project) {
		Object obj = project.getReference(dataSourceRef);
		if (obj == null) {
			project.log("invalid dataSourceRef:" + dataSourceRef,
					Project.MSG_WARN);
			return null;
		}
		BasicDataSource ds = (BasicDataSource) obj;
		// There are at most two probes, and each starts with a one-second pause, so even a healthy
		// pool costs a second. The first failure closes the pool and sets retry to 1, and the loop
		// runs again; a second failure makes retry 2 and throws.
		boolean flag = true;
		int retry = 0;
		// 检测连接是否可用，不可用时关闭连接池后重试一次
		while (flag) {
			try {
				Thread.sleep(1000);
				Connection conn = ds.getConnection();
				conn.getMetaData();
				conn.close();
				flag = false;
			} catch (Exception e) {
				project.log("数据库连接被断开尝试重新连接", Project.MSG_WARN);
				try {
					ds.close();
				} catch (SQLException ex) {
					project.log("关闭数据库连接池出错:" + ex.getMessage(),
							Project.MSG_WARN);
				}
				if (++retry > 1)	// 重置连接池后仍连不上
					throw new BuildException("数据库连接不可用:" + e.getMessage(), e);
			}
		}
		return ds;
	}

	/**
	 * Manual check: registers a data source, probes it, runs one query, waits five seconds and
	 * probes again.
	 */
	public static void main(String[] args) {
		Project prj = new Project();
		prj.init();
		prj.setUserProperty("ant.file", System.getProperty("java.io.tmpdir"));
		BasicDataSource db = new BasicDataSource();
		db.setDriverClassName("com.mysql.jdbc.Driver");
		db.setUrl("jdbc:mysql://localhost:3306/idmapdemo");
		db.setUsername("root");
		db.setPassword("password");
		prj.addReference("ds", db);
		BuildReportCommandAgent brc = new BuildReportCommandAgent();
		brc.setDataSourceRef("ds");
		try {
			DataSource d = brc.getReportDataSource(prj);
			Statement cont = d.getConnection().createStatement();
			cont.executeQuery("select * from sys_users");
			System.out.println("查询结束");
			Thread.sleep(5000);
			d = brc.getReportDataSource(prj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
