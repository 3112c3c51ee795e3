/*
 * Handles multipart file uploads; GET is routed to doPost. doPost reads the size limit, the
 * allowed extensions, the target folder and HTML message templates from BaseConfig. It parses the
 * request with commons-fileupload under a total size cap and writes each file part with a listed
 * extension into the upload folder under the web root. Every outcome is appended to one message
 * buffer, which is forwarded to the configured page together with the list of saved extensions.
 */
package com.solvodor.job.task.report.http;

import com.solvodor.job.util.BaseConfig;

import common.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class FileUpLoad extends HttpServlet {
	
	private final static long serialVersionUID = 1L;
	Logger log=Logger.getLogger(FileUpLoad.class);
	//文件类型
	public static String fileType="";
	private ServletConfig config;
	/**
	 * 初始化
	 */
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init();
		this.config=servletConfig;
	}
	/**
	 * 销毁
	 */
	public void destroy() {
		super.destroy();
	}
	/*
	 *  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		doPost(request, response);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		StringBuffer msgInfo=new StringBuffer();
		int totalFile=0;
		int failed=0;
		int succed=0;

		//获取相关配置信息
		//上传文件大小
		String fileAllowSize=BaseConfig.getProperty("upload.file.size");
		//文件类型
		String fileType=BaseConfig.getProperty("upload.file.type");
		//文件上传路径
		String filePath=BaseConfig.getProperty("upload.file.path");
		//上传完成后返回的页面
		String nomalPage=BaseConfig.getProperty("upload.nomal.page");
		//不匹配文件类型
		String nonAllow=BaseConfig.getProperty("upload.nonallow");
		//找不到上传文件
		String nonFile=BaseConfig.getProperty("upload.nonfile");
		//上传文件过大
		String largeSize=BaseConfig.getProperty("upload.largeSize");
		//上传成功信息
		String nomalInfo=BaseConfig.getProperty("upload.nomalInfo");
		//返回处理结果
		String rstInfo=BaseConfig.getProperty("upload.rstInfo");
		String failInfo=BaseConfig.getProperty("upload.failInfo");

		//校验数据
		if(nomalPage==null || "".equals(nomalPage)){
			// With no page configured, the message templates receive a browser-history back link
			// instead.
			nomalPage="javascript:void(history.go(-1));";
		}
		//获取项目目录
		String targetPath = request.getSession().getServletContext().getRealPath("/");
		//计算上传文件大小
		long MAX_SIZE = Long.parseLong(fileAllowSize) * 1024 * 1024;
		//解析文件类型
		String[] allowedExt = fileType.split(",");
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");  
        // This is set before parseRequest, which takes the request encoding to decode part headers
        // such as file names.
        request.setCharacterEncoding("UTF-8");
		String ftype="";
		// Builds the list shown in the type-error message. For example, "xls,doc" gives *.xls and
		// *.doc, each followed by three non-breaking spaces.
		for(int i=0;i<allowedExt.length;i++){
			ftype+="*."+allowedExt[i]+"&nbsp;&nbsp;&nbsp;";
		}
		
		String fpath=targetPath+filePath;
		File f=new File(fpath);
		if(!f.exists()){
			f.mkdirs();
		}

		DiskFileItemFactory dfif=new DiskFileItemFactory();
		// Parts up to 4096 bytes stay in memory; larger parts are spooled to temporary files
		// inside the upload folder itself.
		dfif.setSizeThreshold(4096);
		dfif.setRepository(f);
		
		ServletFileUpload sfu=new ServletFileUpload(dfif);
		// The cap covers the whole request and comes from upload.file.size in megabytes, so "10"
		// gives 10 * 1024 * 1024 = 10485760 bytes. A missing or non-numeric setting makes
		// parseLong throw earlier.
		sfu.setSizeMax(MAX_SIZE);
		
		PrintWriter out=response.getWriter();
		
		List fileList=null;
		try {
			fileList = sfu.parseRequest(request);
		} catch (FileUploadException e) {
			// Only a size overrun gets its own reply. Any other parse error leaves fileList null
			// and is answered with the no-file message below.
			if(e instanceof FileUploadBase.SizeLimitExceededException){
				msgInfo.append(MessageFormat.format(largeSize, fileAllowSize,nomalPage));
				out.println(msgInfo.toString());
				return;
			}
		}
		
		if(fileList==null || fileList.size()==0){
			msgInfo.append(MessageFormat.format(nonFile, nomalPage));
			out.println(msgInfo.toString());
			return;
		}
		
		Iterator fileItr=fileList.iterator();
		List files=new ArrayList();
		
		while(fileItr.hasNext()){
			FileItem fileItem=null;
			String path=null;
			long size=0;
		
			fileItem=(FileItem)fileItr.next();
			
			if(fileItem==null || fileItem.isFormField()){
				continue;
			}
			
			path=fileItem.getName();
			size=fileItem.getSize();
			
			if("".equals(path) || size==0){
				continue;
			}
			
			totalFile++;
			// Some browsers send a full Windows path as the name. Everything up to the last
			// backslash is cut off, so C:\docs\a.xls becomes a.xls.
			String t_name=path.substring(path.lastIndexOf("\\")+1);
			
			//判断文件类型

			File tf=new File(t_name);
			// The part after the last dot must equal a listed type exactly, case included, and a
			// name without a dot is compared whole. If allowFlag reaches the count, no type
			// matched.
			String t_ext=t_name.substring(t_name.lastIndexOf(".")+1);
			
			int allowFlag=0;
			int allowedExtCount=allowedExt.length;
			for(;allowFlag<allowedExtCount;allowFlag++){
				if(allowedExt[allowFlag].equals(t_ext)){
					break;
				}
			}
			
			if(allowFlag==allowedExtCount){
				msgInfo.append(MessageFormat.format(nonAllow, tf.getName(),ftype));
				failed++;
				continue;
			}
			
			//保存文件
		
			//文件另存
			String u_name=targetPath+filePath+"/"+tf.getName();
			try{
				fileItem.write(new File(u_name));
				// MessageFormat renders the numeric size with grouping, so 12345 bytes shows as
				// 12,345.
				msgInfo.append(MessageFormat.format(nomalInfo, fileItem.getName(),tf.getName(),size));
			}catch(Exception e){
				failed++;
				msgInfo.append(MessageFormat.format(failInfo,tf.getName(),e.getMessage()));
				continue;
			}
			// The recorded entry runs from the first dot, so a.tar.gz records .tar.gz even though
			// the check above compared only gz.
			files.add(t_name.substring(t_name.indexOf(".")));
			succed++;
		}
		
		
		//记录处理结果
		msgInfo.append(MessageFormat.format(rstInfo,totalFile,succed,failed,nomalPage));
		// The page receives the messages as msg and the saved extensions as files. Parts skipped
		// as form fields or as empty appear in none of the counts.
		request.setAttribute("msg", msgInfo);
		request.setAttribute("files", files);
		request.getRequestDispatcher(nomalPage).forward(request, response);
	}
}
