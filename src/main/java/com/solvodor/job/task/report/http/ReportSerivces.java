/*
 * Serves reports over HTTP by sending each request to the first configured report server through
 * an Ant ClientTask. init reuses or creates the single ReportDispatch kept in the servlet context
 * and builds the Ant Project that every request's client is attached to. doPost sends
 * action=execute, or a missing action, to executeReport, which renders a template with the request
 * parameters. Any other action goes to getReportParameter, which answers with the template's
 * parameters as JSON. Both build template paths inside the upload folder and reject any path that
 * falls outside it.
 */
package com.solvodor.job.task.report.http;

import com.solvodor.job.task.antserver.client.ClientTask;
import com.solvodor.job.task.report.BuildReportCommand;
import com.solvodor.job.task.report.ImplXLRState;
import com.solvodor.job.task.report.ReportDispatch;
import com.solvodor.job.util.BaseConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.antcontrib.antserver.commands.PropertyContainer;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.Project;

/**
 * <p>类名： 报表服务
 */
public class ReportSerivces extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private  ReportDispatch rpt=null;
	/**
	 * The field is static, so every instance of this servlet shares the Project built by the most
	 * recent init.
	 */
	private static Project prj;
	private String uriEncoding;
	
    @Override
	public void init() throws ServletException {
    	super.init();
    	//每个应用只有一个报表分发服务（ReportBatchSerives 可能已启动）
    	rpt=(ReportDispatch)getServletContext().getAttribute(ReportDispatch.class.getName());
    	if(rpt==null){
    		rpt=new ReportDispatch(new ImplXLRState());
    		rpt.start();
    		rpt.setPriority(Thread.MAX_PRIORITY);
    		getServletContext().setAttribute(ReportDispatch.class.getName(), rpt);
    	}
		prj=new Project();
		prj.init();
		//设置项目目录
		prj.setUserProperty("ant.file", System.getProperty("java.io.tmpdir"));
		uriEncoding=super.getInitParameter("uriEncoding");
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");  
		String action=request.getParameter("action");
		// Only an explicit action other than execute leads to the parameter lookup.
		if("execute".equals(action)||action==null){
			executeReport(request,response);
		}else{
			getReportParameter(request,response);
		}
	}


	public void destroy() {
		super.destroy();
	}
	
	private void executeReport(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		Map parameter=request.getParameterMap();
		//处理相关路径
		String root=request.getSession().getServletContext().getRealPath("/");
		String format=request.getParameter("__format");
		String report=request.getParameter("__report");
		//根据报表名称查找表名称
		String reportFile=null;
		//取报表类型
		if(format==null||"".equals(format)){
			format="html";
		}
		if(report==null){
			throw new ServletException("report must be set");
		}
		File baseDir=new File(root+BaseConfig.getProperty("upload.file.path"));
		File temp=new File(report);
		// A report value that names an existing file inside the upload folder is used as given.
		// Otherwise it is treated as a bare name, so sales becomes root plus upload path plus
		// /sales.rptdesign, and that path must also fall inside the folder.
		if(temp.isFile()&&isInside(baseDir,temp)){//直接给定报表文件名称
			reportFile=report;
		}else{
			reportFile=root+BaseConfig.getProperty("upload.file.path")+"/"+report+".rptdesign";
			if(!isInside(baseDir,new File(reportFile))){
				throw new ServletException("invalid report");
			}
		}
		ClientTask client=new ClientTask();
		//取第一个报表服务器
		client.setMachine(BaseConfig.getProperty("report.server").split(",")[0]);
		client.setPort(Integer.parseInt(BaseConfig.getProperty("report.port").split(",")[0]));
		client.setProject(prj);
		BuildReportCommand cmd=new BuildReportCommand();
		cmd.setFormat(format);
		cmd.setImgPath(root);
		cmd.setDataSourceRef(BaseConfig.getProperty("dataSource.id"));
		PropertyContainer p=new PropertyContainer();
		Iterator it= parameter.keySet().iterator();
		while(it.hasNext()){
			Object key=it.next();
			if(key.equals("__format")||key.equals("__report")||key.equals("__page")){//特殊参数
				continue;
			}
			if(uriEncoding==null||request.getMethod().toUpperCase().equals("POST")){//未设uriEncoding时不再转码
				p.setName(key.toString());
				// Only the first value of a repeated parameter is passed on.
				p.setValue(request.getParameter(p.getName()));  
			}else {
				p.setName(new String(key.toString().getBytes(uriEncoding),"utf-8"));//按uriEncoding取字节，再用utf-8解码
				p.setValue(new String(request.getParameter(key.toString()).getBytes(uriEncoding),"utf-8"));//按容器中的原名称取值
			}
			cmd.addConfiguredProperty(p);
		}
		String page=request.getParameter("__page");
		if(page==null||"".equals(page)){
			// With no page given, page 1 is requested.
			page="1";
		}
		cmd.setPageRange(page);
		cmd.setTemplate(reportFile);
		cmd.setReportEngineRef(BaseConfig.getProperty("engine.id"));
		client.addConfiguredBuildReport(cmd);
		try{
			client.execute();
		}catch(Exception e){
			// If the server returned a result flagged false, its error text is sent. Otherwise the
			// exception's stack trace is written to the response, and nothing else is sent.
			if(cmd.getResult()!=null&&"false".equals(cmd.getResult().getResultFlag())){
				response.getWriter().print(cmd.getResult().getErrorInfo());
			}else{
				e.printStackTrace(response.getWriter());
			}
			return;
		}
		byte[] bs=cmd.getResult().getResultOs();
		// HTML output is written straight from the result bytes.
		if("html".equals(format)||"htm".equals(format)){//返回流信息
			response.getOutputStream().write(bs);
			response.getOutputStream().flush();
		}else{//返回文件信息
			// Other formats go through a temporary file named ~Tmp...<format> and are sent as an
			// attachment named rst.<format>, so pdf gives rst.pdf. The file is deleted after it
			// has been copied out.
			File tempFile=File.createTempFile("~Tmp", "."+format);
			BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(tempFile));
			out.write(bs, 0, bs.length);
			out.close();
			BufferedInputStream fileInput=new BufferedInputStream(new FileInputStream(tempFile));
			response.setContentLength((int)tempFile.length());
			response.setContentType("application/octet-stream");
		    //设置Header
			String fileName="rst."+format;
			response.setHeader("Content-Disposition", "attachment;filename=\""+fileName+"\"");
			//输出临时文件内容
			IOUtils.copy(fileInput, response.getOutputStream());
			fileInput.close();
			//刷新流缓存
			response.getOutputStream().flush();
			tempFile.delete();
		}
	}
	
	private void getReportParameter(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String root=request.getSession().getServletContext().getRealPath("/");
		String report=request.getParameter("__report");
		ClientTask client=new ClientTask();
		client.setMachine(BaseConfig.getProperty("report.server").split(",")[0]);
		client.setPort(Integer.parseInt(BaseConfig.getProperty("report.port").split(",")[0]));
		client.setProject(prj);
		BuildReportCommand cmd=new BuildReportCommand();
		String template=root+BaseConfig.getProperty("upload.file.path")+"/"+report+".rptdesign";
		File baseDir=new File(root+BaseConfig.getProperty("upload.file.path"));
		if(!isInside(baseDir,new File(template))){
			throw new IllegalArgumentException("invalid report");
		}
		cmd.setTemplate(template);
		cmd.setReportEngineRef(BaseConfig.getProperty("engine.id"));
		// With analysis set, the reply carries only what getParameters returns afterwards; no
		// format, data source or properties are set here.
		cmd.setAnalysis(true);
		client.addConfiguredBuildReport(cmd);
		// Errors from execute are not caught here, so they reach the servlet container instead of
		// being written into the response.
		client.execute();
		//返回报表参数（参数名:是否必填）
		response.getWriter().print(JSONObject.fromObject(cmd.getParameters()));
	}
	
	private static boolean isInside(File base, File file){
		try{
			// Both paths are made canonical, which resolves .. segments and symbolic links. The
			// file's path must then start with the base plus a separator: with base /web/up,
			// /web/up/a.rptdesign passes, while /web/upload2/a and /web/up itself do not. If
			// either path cannot be resolved, the file counts as outside.
			String b=base.getCanonicalPath();
			String f=file.getCanonicalPath();
			String prefix=b.endsWith(File.separator)?b:b+File.separator;
			return f.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
}
