/*
 * Ant-server command that renders one report and carries the outcome back to the client as a
 * serialized object. execute takes one of three paths. With analysis set it returns the template's
 * parameter map; with type set, the engine's reportBuild produces the target file itself.
 * Otherwise it builds the report into memory, appends a paging bar for paged HTML, and wraps the
 * bytes and image map in a ReportResult. respond must see the same type and analysis settings to
 * read what execute wrote: it stores the parameter map, checks the flag, or writes the target file
 * and moves its images beside it.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.util.BaseConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.commands.AbstractCommand;
import net.sf.antcontrib.antserver.commands.PropertyContainer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tools.ant.Project;

public class BuildReportCommand extends AbstractCommand implements Command {

	private static final long serialVersionUID = 892798471614194109L;

	private long contentLength = 0;

	private String template;

	private String target;
	
	private String imgPath;

	private ByteArrayOutputStream resultStream;

	private String reportEngineRef = null;

	private String dataSourceRef = null;

	/**
	 * Page to render. A null or "0" skips the paging bar; for HTML output any other value must
	 * parse as a single integer.
	 */
	private String pageRange = "1";

	private Map parameters = new HashMap();

	private String format;

	/**
	 * Query string such as a=1&b=x,y. When set, it replaces the property-built parameters in
	 * executeReport.
	 */
	private String parameter;
	
	/**
	 * Any non-null value selects the reportBuild path in execute and the flag-only read in
	 * respond.
	 */
	private String type;

	// flag for analysis report's paramter.
	private boolean analysis = false;

	/**
	 * Filled by respond from the server's reply.
	 */
	private ReportResult result;

	public String getPageRange() {
		return pageRange;
	}

	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}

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

	public boolean isAnalysis() {
		return analysis;
	}

	public void setAnalysis(boolean analysis) {
		this.analysis = analysis;
	}

	/**
	 * Returns the length of the response object.
	 * 
	 * @return Response object length in bytes.
	 */
	public long getResponseContentLength() {
		return this.contentLength;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTarget() {
		return target;
	}

	public void addConfiguredProperty(final PropertyContainer property) {
		// Same merging as the batch command: "__page" is skipped and repeated names become arrays
		// through addValue.
		if (property.getName().equals("__page"))
			return;
		if (parameters.containsKey(property.getName())) {
			Object value = parameters.get(property.getName());
			parameters.put(property.getName(), addValue(value, property.getValue()));
		} else {
			parameters.put(property.getName(), property.getValue());
		}

	}

	/** 同名参数合并为数组：第二个值与前一个值组成数组，第三个及以后的值追加到数组 */
	static Object[] addValue(Object value, Object newValue) {
		// Each call returns a new array one element longer, so an array already stored in the map
		// is never changed in place; e.g. {a, b} plus c gives a fresh {a, b, c}.
		if (value instanceof Object[]) {
			Object[] vals = (Object[]) value;
			Object[] nVals = new Object[vals.length + 1];
			System.arraycopy(vals, 0, nVals, 0, vals.length);
			nVals[vals.length] = newValue;
			return nVals;
		}
		return new Object[] { value, newValue };
	}

	public void setTarget(String target) {
		this.target = target;
		// The format follows the target extension, case-insensitively: "r.HTM" gives html, "r.xls"
		// gives xls, and anything else, "r.xlsx" included, gives pdf. A later setFormat call
		// overrides this.
		if (target.toLowerCase().endsWith("htm")
				|| target.toLowerCase().endsWith("html")) {
			this.format = "html";
		} else if (target.toLowerCase().endsWith("xls")) {
			this.format = "xls";
		} else {
			this.format = "pdf";
		}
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
	 * @return the reportEngineRef
	 */
	public String getReportEngineRef() {
		return reportEngineRef;
	}

	/**
	 * @param reportEngineRef
	 *            the reportEngineRef to set
	 */
	public void setReportEngineRef(String reportEngineRef) {
		this.reportEngineRef = reportEngineRef;
	}

	/**
	 * Returns the body of the response object.
	 * 
	 * @return Response body InputStream.
	 */
	public InputStream getReponseContentStream() throws IOException {
		return new ByteArrayInputStream(this.resultStream.toByteArray());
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
		// The stream holds whatever execute serialized, so the branch chosen here must match the
		// one execute took; reading a ReportResult where a Map was written fails the cast. Errors
		// are logged and rethrown as IOException.
		ObjectInputStream ois = new ObjectInputStream(contentStream);
		if(type != null){
			try {
				this.result = (ReportResult) ois.readObject();
				if (!"true".equals(this.result.getResultFlag())) {
					project.log(this.result.getErrorInfo(), Project.MSG_ERR);
				}
			} catch (Exception e) {
				project.log(e.getMessage(), Project.MSG_ERR);
				throw new IOException(e.getMessage());
			}
		}else{
			try {
				if (isAnalysis()) {
					this.getExecuteAnalysisReportParameter(project, ois);
				} else {
					this.getExecuteReportResponse(project, ois);
				}
			} catch (Exception e) {
				project.log(e.getMessage(), Project.MSG_ERR);
				throw new IOException(e.getMessage());
			}
		}

		try {
			if (this.resultStream != null) {
				this.resultStream.close();
			}
		} catch (IOException e) {
			throw e;

		}
		return false;
	}

	public long getContentLength() {
		return this.contentLength;
	}

	/**
	 * Validates user input parameters for this command
	 * 
	 * @param project
	 *            The current project
	 */
	public void validate(Project project) {
		// No checks are made here; the format comes from setTarget or setFormat.
		return;
	}

	/**
	 * Execute the command.
	 * 
	 * @param project
	 *            The ant project
	 * @param contentLength
	 *            Length of the content
	 * @param content
	 *            Stream of the command body, if any
	 * @return True if more data should be gathered, False if not.
	 */
	public boolean execute(Project project, long contentLength, InputStream content) throws Throwable {
		// Analysis runs return false and report runs return true; exceptions are printed and
		// rethrown unchanged.
		try {
			if (this.analysis)
				return this.executeAnalysisReportParameter(project);
			else {
				return this.executeReport(project);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Pushes this command's imgPath into the engine on every lookup, so the engine writes images
	 * where getExecuteReportResponse later looks for them.
	 */
	private ReportEngine getReportBuilder(Project project) throws Exception {
		Object obj = project.getReference(reportEngineRef);
		if (obj == null) {
			throw new Exception("Report Engine not init.");
		} else {
			ReportEngine reportBuilder = (ReportEngine) obj;
			reportBuilder.setImgPath(this.getImgPath());
			return reportBuilder;
		}
	}

	public ReportResult getResult() {
		return result;
	}
	
	/**
	 * Execute the report build. the result stored in the resultStream.
	 * 
	 * @param project
	 *            the Ant's Project informations.
	 * @return Returns <code>true</code>; failures are thrown.
	 */
	private boolean executeReport(Project project) throws Exception {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ReportResult rs = new ReportResult();
		try {
			ReportEngine engine = getReportBuilder(project);
			if (dataSourceRef != null) {
				engine.setDataSource(getReportDataSource(project));
			}
			// The query string wins over nested properties: the property map is discarded, not
			// merged.
			if(parameter != null){
				parameters = URL2Map(parameter);
			}
			if(type != null){
				// This map tells reportBuild where the template and the output file are. No bytes
				// or images go into the result, only the flag.
				Map rd = new HashMap();
				rd.put("xlssrc", this.template);
				rd.put("target_file_name", this.target);
				engine.reportBuild(rd ,this.format , parameters);
			}else{
				// build writes the rendered report into baos and returns the image map that the
				// client side later uses to relocate the files.
				Map images = engine.build(this.template, baos, this.format, parameters, pageRange);
				rs.setImages(images);
				Map pageInfo = engine.getPageInfo();
				// paged HTML output gets a navigation bar appended
				if (("htm".equals(this.format) || "html".equals(this.format)) && pageRange != null && !"0".equals(pageRange)) {
					// For example, pageRange "2" with pageCount 5 yields a bar with first,
					// previous, next and last links.
					int pageNumber = Integer.parseInt(pageRange);
					int totalPage = Integer
							.parseInt(String.valueOf(pageInfo.get("pageCount")));
					String strApp = this.getPageInfo(totalPage, pageNumber);
					Charset cs = Charset.forName("utf-8");
					byte[] bapps = strApp.getBytes(cs);	//encode().array()会带上缓冲区末尾的空字节
					// The report bytes come first and the UTF-8 bar follows them.
					byte[] bs = new byte[bapps.length+ baos.toByteArray().length];
					System.arraycopy(baos.toByteArray(), 0, bs, 0, baos.toByteArray().length);
					System.arraycopy(bapps, 0, bs,baos.toByteArray().length, bapps.length);
					rs.setResultOs(bs);
				} else {
					rs.setResultOs(baos.toByteArray());
				}
			}
			rs.setResultFlag("true");
			
		} catch (Exception e) {
			e.printStackTrace();
			rs.setResultFlag("false");
			throw e;
		}

		// Only a successful run reaches this point, so the flag written is always "true".
		this.resultStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(this.resultStream);
		oos.writeObject(rs);
		this.contentLength = this.resultStream.size();
		oos.flush();
		oos.close();

		return true;
	}

	/**
	 * On the client side this writes the report bytes to target, then moves each engine-written
	 * image into a folder beside it. With image.url "./img/" and target /out/r.html, the dots are
	 * stripped to give /out/img/, and an image keyed k is moved from imgPath + "./img/" + k.
	 * Images already present at the destination are left in place.
	 */
	private void getExecuteReportResponse(Project project, ObjectInputStream ois) throws Exception {
			this.result = (ReportResult) ois.readObject();
			if (!"true".equals(this.result.getResultFlag())) {
				project.log(this.result.getErrorInfo(), Project.MSG_ERR);
			}
			// A null target means nothing is written and the images stay where the engine put
			// them.
			if(this.getTarget() != null){
				FileOutputStream os = new FileOutputStream(this.target);
				os.write(this.result.getResultOs());
				os.flush();
				os.close();
				Map images = this.result.getImages();
				File f = new File(this.target);
				String p =  BaseConfig.getProperty("image.url");
				// The image folder is created even when the report has no images.
				new File(f.getParent()+p.replace(".", "")).mkdirs();   
				if(images != null && !images.isEmpty()){
					Iterator it = images.keySet().iterator();
					while(it.hasNext()){
						String fpath = String.valueOf(it.next());
						File file = new File(this.imgPath+p+fpath);	//引擎把图片写在imgPath+image.url下
						File imgF = new File(f.getParent()+p.replace(".", "")+file.getName());
						if(!imgF.exists()){
							file.renameTo(imgF);
						}
					}
				}
			}
	}
	
	/**
	 * Execute the report parameter build. the result stored in the resultStream.
	 * 
	 * @param project
	 *            the Ant's Project informations.
	 * @return Returns <code>false</code>.
	 */
	private boolean executeAnalysisReportParameter(Project project)
			throws Exception {
		// Serializes the bare parameter map from getReportParameter with no ReportResult wrapper,
		// which is why the client side reads it straight into parameters.
		Map p = getReportBuilder(project).getReportParameter(this.getTemplate());
		this.resultStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(this.resultStream);
		oos.writeObject(p);
		this.contentLength = this.resultStream.size();
		oos.flush();
		oos.close();
		return false;
	}

	private void getExecuteAnalysisReportParameter(Project project,
			ObjectInputStream ois) throws Exception {
			// Replaces any locally collected parameters with the server's map.
			this.parameters = (Map) ois.readObject();
	}

	/**
	 * @return the imgPath
	 */
	public String getImgPath() {
		return imgPath;
	}

	/**
	 * @param imgPath the imgPath to set
	 */
	public void setImgPath(String imgPath) {
		this.imgPath = imgPath;
	}

	/**
	 * A plain reference lookup with no connection probe. A missing reference yields null, which
	 * executeReport still passes to the engine.
	 */
	private DataSource getReportDataSource(Project project) {
		Object obj = project.getReference(dataSourceRef);
		if (obj == null) {
			project.log("invalid dataSourceRef:" + dataSourceRef,Project.MSG_WARN);
			return null;
		} else {
			return (DataSource) obj;
		}
	}
	/**
	 * Builds the HTML paging bar. One page of one gives an empty string; otherwise the result is a
	 * centered div whose links reopen ./run with the template, format html, every parameter and a
	 * __page value. Page 1 of 10 shows next and last; 2 of 10 shows first, previous (page 1), next
	 * (page 3) and last (page 10); 10 of 10 shows first and previous. A page outside 1..total
	 * gives an empty div.
	 */
	private String getPageInfo(int totalPage, int curPage) throws UnsupportedEncodingException{
		StringBuffer sb = new StringBuffer();
		if(curPage ==1 && totalPage ==1){
			return "";
		} 
		sb.append("<div style=\"text-align:center;font-size:12px\">");
		String url ="__report="+template+"&__format=html";
		Iterator it = this.parameters.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object value = parameters.get(key);
			// A multi-valued parameter repeats its key, e.g. {id: [1, 2]} adds &id=1&id=2.
			Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };	//多值参数逐个写入
			for (int i = 0; i < values.length; i++)
				url = url + "&"+key.toString()+"="+values[i];
		}
		// 路径分隔统一为/，再按js字符串和html属性转义
		url = StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(url.replace("\\", "/").replace("//", "/")));
		// The page suffixes are appended after escaping and hold only ASCII letters, symbols and
		// digits.
		String first = "&__page=1";
		String last = "&__page="+totalPage;
		String next = "&__page="+(curPage+1);
		String priv = "&__page="+(curPage-1);
		if(curPage >1 && curPage <totalPage){
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+first+"'),'_self');\">");
			sb.append("首页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+priv+"'),'_self');\">");
			sb.append("上一页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+next+"'),'_self');\">");
			sb.append("下一页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+last+"'),'_self');\">");
			sb.append("至末页</span>");
		}else if(curPage ==1 && curPage <totalPage){
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+next+"'),'_self');\">");
			sb.append("下一页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+last+"'),'_self');\">");
			sb.append("至末页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		else if(curPage == totalPage){
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+first+"'),'_self');\">");
			sb.append("首页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
			sb.append("<span style=\"cursor:hand;\" onclick=\"window.open(encodeURI('./run?");
			sb.append(url+priv+"'),'_self');\">");
			sb.append("上一页</span>&nbsp;&nbsp;&nbsp;&nbsp;");
		}
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * @return the parameter
	 */
	public String getParameter() {
		return parameter;
	}

	/**
	 * @param parameter the parameter to set
	 */
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	/**
	 * Manual demo: prints the concatenation of a fixed byte array and a string, then the bars for
	 * page 1 of 10, 1 of 1, 2 of 10 and 10 of 10.
	 */
	public static void main(String[] args) {
		String strApp = " system";
		byte[] baos = {97, 100, 109, 105, 110, 105, 115, 116, 114, 97, 116, 111, 114};
		byte[] bapps = strApp.getBytes();
		byte[] bs = new byte[bapps.length + baos.length];
		System.arraycopy(baos, 0, bs,0,baos.length);
		System.arraycopy(bapps, 0, bs, baos.length,bapps.length);
		System.out.println(new String(bs));
		
		BuildReportCommand cmd = new BuildReportCommand();
		try {
			System.out.println(cmd.getPageInfo(10, 1));
			System.out.println(cmd.getPageInfo(1, 1));
			System.out.println(cmd.getPageInfo(10, 2));
			System.out.println(cmd.getPageInfo(10, 10));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Parses a query string with no decoding: "a=1&b=x,y&c" gives a="1", b={"x","y"} and c="". Any
	 * value containing a comma becomes an array.
	 */
	private Map URL2Map(String param){
		Map para =  new HashMap();
		String[] params = param.split("&");
		for (int i = 0; i < params.length; i++) {
			String[] paraminfo = params[i].split("=");
			if(paraminfo.length < 2){
				para.put(paraminfo[0], "");
			}else{
				String value =  paraminfo[1];
				if(value.indexOf(",") != -1){
					String[] values = value.split(",");
					Object[]  p = new Object[values.length];
					for (int j = 0; j < values.length; j++) {
						p[j] = values[j];
					}
					para.put(paraminfo[0],p );
				}else{
					para.put(paraminfo[0], paraminfo[1]);
				}
			}
			 
		}
		return para;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
