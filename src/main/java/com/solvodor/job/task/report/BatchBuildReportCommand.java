/*
 * Ant-server command that builds a batch of reports from a list of templates in one engine call
 * and returns only a success flag. validate coerces the output format. execute looks up the engine
 * and an optional connection pool by project reference, runs batchBuild, and serializes a
 * ReportResult into resultStream, whose size becomes the content length. getReponseContentStream
 * exposes those bytes, and respond deserializes such a stream back into a ReportResult, logging
 * its error text when the flag is not "true". Nested properties feed the parameter map, and a
 * repeated name is merged into an array.
 */
package com.solvodor.job.task.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.AbstractCommand;
import net.sf.antcontrib.antserver.commands.PropertyContainer;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class BatchBuildReportCommand extends AbstractCommand implements Command {

	private static final long serialVersionUID = 1L;

	/**
	 * Byte length of the serialized ReportResult; it stays 0 until execute succeeds.
	 */
	private long contentLength = 0;
	
	/**
	 * The templates are passed unchanged to the engine's batchBuild, together with target, format
	 * and parameters.
	 */
	private List template;
	
	private String target;

	private ByteArrayOutputStream resultStream;
	
	private String reportEngineRef = null;
	
	private String dataSourceRef = null;

	private Map parameters = new HashMap();

	private String format;

	private ReportResult result;

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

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

	/**
	 * @return the resultStream
	 */
	public ByteArrayOutputStream getResultStream() {
		return resultStream;
	}

	/**
	 * @param resultStream the resultStream to set
	 */
	public void setResultStream(ByteArrayOutputStream resultStream) {
		this.resultStream = resultStream;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public List getTemplate() {
		return template;
	}

	public void setTemplate(List template) {
		this.template = template;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	/**
	 * @return the dataSourceRef
	 */
	public String getDataSourceRef() {
		return dataSourceRef;
	}

	/**
	 * @param dataSourceRef
	 *            the dataSourceRef to set
	 */
	public void setDataSourceRef(String dataSourceRef) {
		this.dataSourceRef = dataSourceRef;
	}
	
	/**
	 * The "__page" property is dropped. A name that appears again becomes an array through
	 * BuildReportCommand.addValue, e.g. id=1 followed by id=2 gives {1, 2}.
	 */
	public void addConfiguredProperty(final PropertyContainer property) {
		if (property.getName().equals("__page"))
			return;

		if (parameters.containsKey(property.getName())) {
			Object value = parameters.get(property.getName());
			parameters.put(property.getName(), BuildReportCommand.addValue(value, property.getValue()));
		} else {
			parameters.put(property.getName(), property.getValue());
		}

	}
	
	/**
	 * The whole batch is built in one call. If lookup or build throws, the exception propagates
	 * and no new result bytes are written, so resultStream keeps whatever it held before.
	 */
	public boolean execute(final Project project, final long contentLength,
			final InputStream content) throws Throwable {
		ReportResult rs = new ReportResult();
		try {
			ReportEngine engine = getReportBuilder(project);
			// Without dataSourceRef the engine keeps its current data source. With a ref that does
			// not resolve, getReportDataSource returns null and that null is set on the engine.
			if (dataSourceRef != null) { 
				engine.setDataSource(getReportDataSource(project));  
				
			}
			engine.batchBuild(template, target, format, parameters);
			rs.setResultFlag("true");
		} catch (Exception e) {
			rs.setResultFlag("false");
			throw e;
		}
	
		// Only a successful run reaches this point, so a ReportResult serialized here always
		// carries flag "true".
		resultStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(resultStream);
		oos.writeObject(rs);
		this.contentLength = resultStream.size();
		oos.flush();
		oos.close();

		return true;
	}

	/**
	 * Batch output cannot be HTML here: a null, "htm" or "html" format is replaced by "pdf" with a
	 * warning, and any other value passes unchanged.
	 */
	public void validate(Project prj) {
		if (this.format == null || "htm".equals(this.format)
				|| "html".equals(this.format)) {
			prj.log(
					"batchReport not support " + this.format
							+ " format! PDF instead of it", Project.MSG_WARN);
			this.format = "pdf";
		}

	}

	/**
	 * Returns the length of the response body.
	 * 
	 * @return Response body length in bytes.
	 */
	public long getContentLength() {
		return this.contentLength;
	}

	/**
	 * Returns the body of the response object.
	 * 
	 * @return Response body InputStream.
	 */
	public InputStream getReponseContentStream() throws IOException {
		// Needs a prior successful execute; before that resultStream is null.
		return new ByteArrayInputStream(this.resultStream.toByteArray());
	}

	/**
	 * Returns the length of the response object.
	 * 
	 * @return Response object length in bytes.
	 */
	public long getResponseContentLength() {
		return this.contentLength;
	}

	/**
	 * Respond to an ant client request.
	 * 
	 * @param project
	 *            The ant project
	 * @param contentLength
	 *            Length of the content
	 * @param contentStream
	 *            Stream of the command body, if any
	 * @return True if the command should be kept running, False if not.
	 */

	public boolean respond(Project project, long contentLength, InputStream contentStream) throws IOException {
		// Read and cast failures are only logged and printed, not rethrown. The method then closes
		// the local resultStream and returns false so the command is not kept running.
		ObjectInputStream ois = new ObjectInputStream(contentStream);
		try {
			this.result = (ReportResult) ois.readObject();
			if (!"true".equals(this.result.getResultFlag())) {
				project.log(this.result.getErrorInfo(), Project.MSG_ERR);
			}
		} catch (Exception e) {
			project.log(e.getMessage(), Project.MSG_ERR);
			e.printStackTrace();
		}
		try {
			if (this.resultStream != null) {
				this.resultStream.close();
			}
		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * The engine must already be stored as a project reference under reportEngineRef; a missing
	 * one makes execute fail.
	 */
	private ReportEngine getReportBuilder(Project project) throws Exception {
		Object obj = project.getReference(reportEngineRef);
		if (obj == null) {
			throw new Exception("Report Engine not init.");
		} else {
			return (ReportEngine) obj;
		}
	}
	
	// Probes the pool for a working connection; after a failure it resets the pool and tries once
	// more, then throws.
	private synchronized DataSource getReportDataSource(Project project) {
		Object obj = project.getReference(dataSourceRef);
		if (obj == null) {
			project.log("invalid dataSourceRef:" + dataSourceRef,Project.MSG_WARN);
			return null;
		} else {
			final BasicDataSource ds = (BasicDataSource) obj;
			boolean flag = true;
			int retry = 0;
			while (flag) {
				try {
				    // Each attempt waits one second first. A healthy pool therefore still costs
				    // one second per call, and a failing pool costs about two seconds before the
				    // exception.
				    Thread.sleep(1000);
					Connection conn = ds.getConnection();
					try {
						// Fetching metadata forces the borrowed connection to talk to the
						// database. The finally block returns the connection to the pool either
						// way.
						conn.getMetaData();
					} finally {
						conn.close();
					}
					flag = false;
				} catch (Exception e) {
					project.log("数据库连接被断开尝试重新连接", Project.MSG_WARN);
					try {
						ds.close();
					} catch (SQLException ex) {
						project.log("关闭数据库连接池出错:" + ex.getMessage(), Project.MSG_WARN);
					}
					// retry counts failures: the first failure sets it to 1 and loops again, and
					// the second makes it 2 and throws, so at most two probes are made.
					if (++retry > 1)	// 重置连接池后仍连不上
						throw new BuildException("数据库连接不可用:" + e.getMessage(), e);
				}
			}
			return ds;
		}
	}

	/**
	 * Manual check: registers a pool under "ds", probes it, runs one query, waits five seconds and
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
		db.setPassword("<db-password>");
		prj.addReference("ds", db);
		BatchBuildReportCommand brc = new BatchBuildReportCommand();
		brc.setDataSourceRef("ds");
		try {
			DataSource d= brc.getReportDataSource(prj);
			d.getConnection().createStatement().executeQuery("select * from sys_users");
			System.out.println("查询结束");
			Thread.sleep(5000);
			d = brc.getReportDataSource(prj);
 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
