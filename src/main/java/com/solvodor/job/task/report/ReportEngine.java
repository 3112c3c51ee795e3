/*
 * Wraps one lazily started BIRT report engine, shared through getInstacne, that the setters
 * configure and initReportEngine starts before any design is opened. build runs a design with its
 * parameters into a .rptdocument file through build2Document, then renders that file to the output
 * stream in the requested format through build2Result, which records page count and range in
 * pageInfo. reportBuild and batchBuild instead run and render in one task straight into files
 * named by their maps, and batchBuild then zips the results and deletes their folder. When a
 * DataSource is set, each run gets one of its connections in the task's app context, closed after
 * the run. Log messages reach only the Ant Project given to setPrj.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.util.BaseConfig;
import com.solvodor.job.util.MD5Self;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Zip;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.EngineException;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IGetParameterDefinitionTask;
import org.eclipse.birt.report.engine.api.IParameterDefnBase;
import org.eclipse.birt.report.engine.api.IProgressMonitor;
import org.eclipse.birt.report.engine.api.IRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.engine.api.IRunAndRenderTask;
import org.eclipse.birt.report.engine.api.IRunTask;
import org.eclipse.birt.report.engine.api.IScalarParameterDefn;

public class ReportEngine{
	/**
	 * Created by the first getInstacne call and returned by every later one.
	 */
	private static ReportEngine instance = null;
	private IReportEngine birtEngine = null;
	private EngineConfig config = null;
	private String engineHome = null;
	private String logDir = System.getProperty("java.io.tmpdir");
	private String imgPath = "";
	private String logLevel = "WARNING";
	private String tempDir = System.getProperty("java.io.tmpdir");
	/**
	 * Set only once the engine object exists; the build methods test it after calling
	 * initReportEngine, while getReportParameter tests it without starting the engine.
	 */
	private boolean init = false;
	private Logger logger = Logger.getLogger(ReportEngine.class.getName());
	/**
	 * Filled by build2Result with pageCount and pageRange of the latest render and returned as the
	 * same map by getPageInfo, so each render overwrites the previous values.
	 */
	private Map pageInfo = new HashMap();
	/**
	 * When non-null, every run borrows one connection from it and hands it to the report under the
	 * OdaJDBCDriverPassInConnection app context key.
	 */
	private DataSource dataSource;
	/**
	 * Target of both log methods; while it is null every log message is dropped.
	 */
	private Project project;
	
	public void setEngineHome(String engineHome)
	{
		this.engineHome = engineHome;
	}
	
	public String getImgPath()
	{
		return imgPath;
	}

	public void setImgPath(String imgPath)
	{
		this.imgPath = imgPath;
	}

	public Map getPageInfo()
	{
		return pageInfo;
	}

	public void setLogDir(String logDir)
	{
		this.logDir = logDir;
	}

	public void setLogLevel(String logLevel)
	{
		this.logLevel = logLevel;
	}
	
	public void setTempDir(String tempDir)
	{
		this.tempDir = tempDir;
	}
	
	public Project getPrj()
	{
		return project;
	}

	public void setPrj(Project project)
	{
		this.project = project;
	}
	
	/**
	 * Private so instances come only from getInstacne; the EngineConfig made here is filled in
	 * later by initReportEngine.
	 */
	private ReportEngine()
	{
		config = new EngineConfig();
	}

	public static ReportEngine getInstacne()
	{
		if (instance != null)
			return instance;
		instance = new ReportEngine();
		return instance;
	}
	
	public DataSource getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}


	/**
	 * Does its work only on the first successful call, so the setters must run before it. The log
	 * level must be a name Level.parse accepts, such as WARNING, or it throws
	 * IllegalArgumentException and init stays false. tempDir serves as both resource path and temp
	 * directory.
	 */
	protected void initReportEngine() throws BirtException
	{
		if (!init)
		{
			log("start init engine ...", Project.MSG_INFO);
			config.setEngineHome(engineHome);
			config.setLogConfig(logDir, Level.parse(logLevel));
			config.setResourcePath(tempDir);
			config.setTempDir(tempDir);
			Platform.startup(config);
			IReportEngineFactory factory = (IReportEngineFactory) Platform
					.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
			// A missing factory leaves init false, so a later call retries the whole start.
			if (factory == null)
			{
				throw new BirtException("Error at createFactoryObject!");
			}
			birtEngine = factory.createReportEngine(config);
			init = true;
			log("end init engine.", Project.MSG_INFO);
		}
	}


	/**
	 * Returns the images from rendering, or null when format ends in .rptdocument; then format
	 * itself is the document path and nothing is rendered to output. If building the key throws,
	 * the empty catch leaves sid as report, so the document becomes report.rptdocument in the temp
	 * dir.
	 */
	public Map build(String reportDesignFile, OutputStream output,
			String format, Map parameters, String pageRange) throws Exception
	{
		String sid = "report";
		StringBuffer key = new StringBuffer();
		try
		{
			// The key is the design path followed by each parameter name and its value or array
			// elements, each element after its length. Equal inputs therefore give the same document
			// name, and build2Document reuses that cached document.
			key.append(reportDesignFile);
			Iterator it = parameters.keySet().iterator();
			while (it.hasNext())
			{
				Object objK = it.next();
				Object val = parameters.get(objK);
				// Example: name a with values 1 and 23 adds a1:12:23, since each element is
				// written as its length, a colon and the element.
				if (val instanceof Object[])
				{
					Object[] vals = (Object[]) val;
					key.append(objK);
					for (int i = 0; i < vals.length; i++)
					{
						// 每个值前加长度，不同的多值组合拼接后不会相同
						key.append(String.valueOf(vals[i]).length()).append(':').append(vals[i]);
					}
				}
				else
				{
					key.append(objK).append(val);
				}
			}
			// The design path appears twice in the hashed text, once at the start of key and once
			// appended here.
			sid = MD5Self.instance().getMD5ofStr(
					key.toString() + reportDesignFile);
		}
		catch (Exception e)
		{
		}

		String reportDocumentFile = null;
		if (format.endsWith(".rptdocument"))
			reportDocumentFile = format;
		else
			reportDocumentFile = new File(System.getProperty("java.io.tmpdir"),
					sid + ".rptdocument").getPath();

		log("start build report[" + reportDesignFile + "]..."
				+ reportDocumentFile, Project.MSG_INFO);
		long t = System.currentTimeMillis();
		// When the document file already exists, build2Document returns true without running the
		// design, so the cached file is rendered again.
		if (!build2Document(reportDesignFile, output, format, parameters,
				reportDocumentFile))
			throw new Exception("build rptdocument error.");

		Map images = null;
		if (!format.endsWith(".rptdocument"))
			images = build2Result(reportDocumentFile, output, format,
					pageRange);
		log("end build report[" + reportDesignFile + "].耗时"
				+ (System.currentTimeMillis() - t), Project.MSG_INFO);
		return images;
	}

	/**
	 * Opens the saved document, renders it through an AppImageHandler to output and returns the
	 * images that handler collected. A pageRange of 0 or empty means all pages: for a 12-page
	 * document it becomes 1-12. Only html output uses pageRange; other formats always render every
	 * page, while pageInfo still stores the requested range.
	 */
	@SuppressWarnings("unchecked")
	public Map build2Result(String reportDocumentFile, OutputStream output,
			String format, String pageRange) throws Exception
	{
		IReportDocument reportDocument = null;
		IRenderTask renderTask = null;
		try
		{
			reportDocument = birtEngine.openReportDocument(reportDocumentFile);

			renderTask = birtEngine
					.createRenderTask(reportDocument);

			IRenderOption htmlOptions = new HTMLRenderOption();

			htmlOptions.setOutputStream(output);
			htmlOptions.setOutputFormat(format);
			// new Boolean of a string is true only for true in any letter case, so a missing or
			// other image.download value turns downloading off.
			AppImageHandler imgHandler = new AppImageHandler();
			imgHandler.setDownload(new Boolean(BaseConfig
					.getProperty("image.download")));
			htmlOptions.setImageHandler(imgHandler);
			htmlOptions.setOption("enableAgentStyleEngine", new Boolean(true));
			// Images are written under imgPath plus image.url, and the output refers to them
			// through the same image.url prefix.
			htmlOptions.setOption("imageDirectory", imgPath
					+ BaseConfig.getProperty("image.url"));
			log("output " + format + " report", Project.MSG_INFO);
			htmlOptions.setOption("baseImageURL", BaseConfig
					.getProperty("image.url"));
			// Every format except pdf gets its allowed image formats from the html.image property.
			if (!"pdf".equals(format))
				htmlOptions.setSupportedImageFormats(BaseConfig
						.getProperty("html.image"));
			renderTask.setRenderOption(htmlOptions);
			long pageCount = reportDocument.getPageCount();
			if ("0".equals(pageRange) || "".equals(pageRange))
				pageRange = "1-" + pageCount;
			if ("html".equals(format))
				renderTask.setPageRange(pageRange);
			else
				renderTask.setPageRange("1-" + pageCount);
			renderTask.render();
			pageInfo.put("pageCount", pageCount);
			pageInfo.put("pageRange", pageRange);
			return imgHandler.getImages();
		}
		catch (Exception ex)
		{
			// Rethrown unchanged; the finally block closes the task and document in either case.
			throw ex;
		}
		finally
		{	// 出错时也关闭渲染任务和打开的报表文档
			if (renderTask != null)
				renderTask.close();
			if (reportDocument != null)
				reportDocument.close();
		}
	}

	/**
	 * Starts the engine if needed, then runs the design into reportDocumentFile. setUpParameter
	 * reshapes the caller's parameters map in place before the run task receives it. Returns false
	 * only when the engine could not be started; run failures are logged and rethrown.
	 */
	public boolean build2Document(String reportDesignFile, OutputStream output,
			String format, Map parameters, String reportDocumentFile)
			throws Exception
	{
		this.initReportEngine();
		if (!init)
			return false;
		try
		{

			File rptDataFile = new File(reportDocumentFile);
			// An existing file is treated as a finished document whatever parameters are now
			// passed.
			if (rptDataFile.exists())
				return true;
			log("start report data create " + reportDocumentFile + " file",
					Project.MSG_INFO);
			IReportRunnable design = birtEngine
					.openReportDesign(reportDesignFile);
			setUpParameter(design, parameters);
			
			IRunTask runTask = birtEngine.createRunTask(design);
			
			runTask.setParameterValues(parameters);
			Connection conn = null;
			if (dataSource != null){
				conn = dataSource.getConnection();
				runTask.getAppContext().put(
						"OdaJDBCDriverPassInConnection",
						conn);
				log("custom dataSource", Project.MSG_INFO);
			}
			// The finally block closes the borrowed connection whether or not the run succeeds.
			try {
				runTask.run(reportDocumentFile);
			} finally {
				if (conn != null && !conn.isClosed())
					conn.close();
			}
			return true;
		}
		catch (Exception e)
		{
			log("生成报表出错", e,Project.MSG_ERR);
			throw e;
		}
	}


	/**
	 * Runs and renders the design without parameters as paginated, non-embeddable html with master
	 * page content straight to output. Any error after the engine starts is logged and reported as
	 * false rather than thrown.
	 */
	public boolean build2Export(String reportDesignFile, OutputStream output,
			String format, Map parameters) throws BirtException
	{
		this.initReportEngine();
		if (!init)
			return false;

		try
		{
			log("start build report[" + reportDesignFile + "]...",
					Project.MSG_INFO);
			IReportRunnable design = birtEngine
					.openReportDesign(reportDesignFile);

			IRunAndRenderTask task = birtEngine.createRunAndRenderTask(design);

			HTMLRenderOption options = new HTMLRenderOption();

			options.setOutputStream(output);
			options.setEmbeddable(false);
			options.setOutputFormat("html");
			options.setMasterPageContent(true);
			options.setHtmlPagination(true);

			task.setRenderOption(options);

			task.run();
			task.close();
			log("end build report[" + reportDesignFile + "].", Project.MSG_INFO);
			return true;
		}
		catch (Exception e)
		{
			log("build report[" + reportDesignFile + "]. 出错",e, Project.MSG_ERR);
			return false;
		}
	}

	/**
	 * Maps the name of each parameter the design declares to its required flag for scalar
	 * parameters, or to an empty string for other definitions, plus a report entry with the file
	 * name minus extension, for example sales for /r/sales.rptdesign. A file name without a dot
	 * makes substring throw. Returns null when the engine has not been started, and on an error
	 * the logged, partly filled map.
	 */
	public Map getReportParameter(String reportDesignFile)
	{
		Map parameter = new HashMap();
		String name = new File(reportDesignFile).getName();
		parameter.put("report", name.substring(0, name.lastIndexOf(".")));
		if (!init)
			return null;
		try
		{
			IReportRunnable design = birtEngine
					.openReportDesign(reportDesignFile);

			IGetParameterDefinitionTask paramTask = birtEngine
					.createGetParameterDefinitionTask(design);

			Collection ps = paramTask.getParameterDefns(false);

			Iterator it = ps.iterator();
			while (it.hasNext())
			{
				IParameterDefnBase pdb = (IParameterDefnBase) it.next();
				if (pdb instanceof IScalarParameterDefn)
				{

					IScalarParameterDefn paramDefn = (IScalarParameterDefn) pdb;
					paramDefn.getName();
					paramDefn.isRequired();
					parameter.put(paramDefn.getName(), paramDefn.isRequired());
				}
				else
				{
					parameter.put(pdb.getName(), "");
				}
			}
			return parameter;
		}
		catch (Exception e)
		{
			log("获取 report[" + reportDesignFile + "]. 参数出错",e, Project.MSG_ERR);
		}
		return parameter;
	}

	/**
	 * 执行report build
	 */
	public boolean reportBuild(Map reportDesign, String format, Map parameter)
			throws SQLException, IOException, BirtException
	{
		// rst is not reassigned, so a build that completes returns true; failures come back as
		// exceptions.
		boolean rst = true;
		try
		{
			this.initReportEngine();
			if (!init)
				return false;

			log(reportDesign.toString(), Project.MSG_INFO);
			log("start Build report[" + reportDesign.get("target_file_name")
					+ "]...", Project.MSG_INFO);
			Map template = reportDesign;
			// xlssrc holds the design path and target_file_name the output path, whose parent
			// folders are created first.
			Object key = template.get("xlssrc");
			if (!new File(key.toString()).exists()){
				log("report template ["+key+"]..not found" , Project.MSG_ERR);
				throw new IOException("report template " + key.toString()
						+ " not found");
			}
			Object value = template.get("target_file_name");
			File t = new File(value.toString());
			new File(t.getParent()).mkdirs();
			logger.info("start build report[" + value.toString() + "]...");

			IReportRunnable design = birtEngine
					.openReportDesign(key.toString());

			IRunAndRenderTask task = birtEngine.createRunAndRenderTask(design);
			// The parameter map is reshaped in place by setUpParameter before the task takes it.
			setUpParameter(design, parameter);
			task.setParameterValues(parameter);
			File tmpf = new File(value.toString());
			String name = tmpf.getName();
			// The output format is the output file's extension: out/daily.xls renders as xls.
			String strFormat = name.substring(name.lastIndexOf(".") + 1, name
					.length());
			FileOutputStream output = new FileOutputStream(new File(value
					.toString()));
			HTMLRenderOption options = new HTMLRenderOption();

			options.setOutputStream(output);
			options.setEmbeddable(false);

			options.setOutputFormat(strFormat);

			options.setMasterPageContent(true);

			Connection conn = null;
			if (dataSource != null)
			{
				conn = dataSource.getConnection();
				task.getAppContext().put(
						"OdaJDBCDriverPassInConnection",
						conn);
				logger.info("custom dataSource");
			}
			task.setRenderOption(options);
			// The finally block closes the borrowed connection even when the run throws.
			try {
				task.run();
				task.close();
			} finally {
				if (conn != null && !conn.isClosed())
					conn.close();
			}
			output.flush();
			output.close();
			log("end Build report[" + value + "]...", Project.MSG_INFO);

			return rst;
		}
		catch (EngineException e)
		{
			log("Build report[" + reportDesign.get("target_file_name") + "]出错",e, Project.MSG_ERR);
			throw e;
		}
		catch (SQLException e1)
		{
			log("Build report[" + reportDesign.get("target_file_name") + "]出错",e1, Project.MSG_ERR);
			throw e1;
		}
		catch (IOException e2)
		{
			log("Build report[" + reportDesign.get("target_file_name") + "]出错", e2,Project.MSG_ERR);
			throw e2;
		}
	}

	/**
	 * Each list entry is a map whose first key is a design path and whose value is the output
	 * path; parameter maps output paths to that report's own parameter map. All reports are
	 * rendered, then the folder beside target that holds the last output is zipped into target and
	 * deleted. Example: target /w/a.zip with output /w/tmp/x/r.pdf gives folder /w/tmp, so the zip
	 * holds x/r.pdf.
	 */
	public boolean batchBuild(List reportDesign, String target, String format,
			Map parameter) throws SQLException, IOException, BirtException
	{
		boolean rst = true;
		Zip zip = new Zip();
		// Update mode adds to an existing archive, but the existing target is deleted before
		// execute, so the zip holds only this run's files.
		zip.setUpdate(true);
		zip.setDestFile(new File(target));
		Iterator it = reportDesign.iterator();
		this.initReportEngine();
		if (!init)
			return false;
		log("start batchBuild report[" + target + "]...", Project.MSG_INFO);
		File dir = null;
		while (it.hasNext())
		{
			Map template = (Map) it.next();
			Object key = template.keySet().toArray()[0];
			Object value = template.get(key);
			File t = new File(value.toString());
			new File(t.getParent()).mkdirs();
			log("start build report[" + key.toString() + "]...",
					Project.MSG_INFO);
			IReportRunnable design = birtEngine.openReportDesign(key.toString());
			IRunAndRenderTask task = birtEngine.createRunAndRenderTask(design);
			// Only outputs with an entry in parameter get parameters, and setUpParameter reshapes
			// that entry in place.
			if (parameter.get(value) != null)
			{
				Map p = (Map) parameter.get(value.toString());
				setUpParameter(design, p);
				task.setParameterValues(p);
			}
			File tmpf = new File(value.toString());
			File tf = tmpf;
			// walk up to the entry that sits directly beside the target file
			while (!(new File(target).getParentFile().getAbsolutePath())
					.equals(tf.getParentFile().getAbsolutePath()))
			{
				// An output that is not below the target's folder walks up to the file system
				// root, where getParentFile returns null and the loop throws NullPointerException.
				tf = tf.getParentFile();
			}
			// Overwritten on each report, so the zipped and deleted folder is the one holding the
			// last output.
			dir = tf;
			String name = tmpf.getName();
			String strFormat = name.substring(name.lastIndexOf(".") + 1, name
					.length());
			FileOutputStream output = new FileOutputStream(new File(value
					.toString()));
			HTMLRenderOption options = new HTMLRenderOption();

			options.setOutputStream(output);
			options.setEmbeddable(false);

			options.setOutputFormat(strFormat);

			options.setMasterPageContent(true);

			Connection conn = null;
			if (dataSource != null)
			{
				conn = dataSource.getConnection();
				task.getAppContext().put(
						"OdaJDBCDriverPassInConnection",
						conn);
				log("custom dataSource", Project.MSG_INFO);
			}
			task.setRenderOption(options);
			try {
				task.run();
				task.close();
			} finally {
				if (conn != null && !conn.isClosed())
					conn.close();
			}
			output.flush();
			output.close();
			log("end build report[" + key.toString() + "].", Project.MSG_INFO);
		}

		File f = new File(target);
		if (f.isFile() && f.exists())
			f.delete();
		// A fresh Ant project drives the Zip and Delete tasks, with ant.file set to the temp
		// directory.
		Project project = new Project();
		project.init();
		project.setUserProperty("ant.file", System
				.getProperty("java.io.tmpdir"));
		zip.setProject(project);
		zip.setBasedir(dir);
		zip.execute();
        
		// Removes the whole folder with the rendered files, leaving only the zip.
		Delete del = new Delete();
		del.setProject(project);
		del.setDir(dir);
		del.execute();
		log("end batchBuild report[" + target + "]...", Project.MSG_INFO);
		return rst;
	}
	
	/**
	 * Writes each progress callback as current and total to the java.util.logging logger instead
	 * of the Ant project.
	 */
	class ProgressMonitor implements IProgressMonitor 
    {
        public void onProgress( int current, int total ) 
    	{
        	logger.info(current +"------------"+ total);
    	}
    } 
	/**
	 * Reshapes parameters in place to match the design's scalar definitions: a multi-value
	 * parameter given a single value is wrapped in a one-element array, and a single-value
	 * parameter given an array keeps only its first element. Example: region east for a
	 * multi-value region becomes an array holding east. A missing multi-value parameter becomes an
	 * array holding null, and an empty array for a single-value parameter throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setUpParameter(IReportRunnable design, Map parameters)
	{
		IGetParameterDefinitionTask paramTask = birtEngine
				.createGetParameterDefinitionTask(design);

		Collection ps = paramTask.getParameterDefns(false);

		Iterator it = ps.iterator();
		while (it.hasNext())
		{
			IParameterDefnBase pdb = (IParameterDefnBase) it.next();
			if (pdb instanceof IScalarParameterDefn)
			{
				IScalarParameterDefn paramDefn = (IScalarParameterDefn) pdb;
				Object value = parameters.get(paramDefn.getName());
				if (paramDefn.getScalarParameterType().equals("multi-value"))
				{
					if (!(value instanceof Object[])){
						parameters.put(paramDefn.getName(), new Object[] { value});
					}
				}
				else
				{
					if (value instanceof Object[])
					{
						Object[] values = (Object[]) value; 
						parameters.put(paramDefn.getName(), values[0]);
					}
				}
			}
		}
	}
	
	 /**
	  * Forwards to the Ant project at the given level, or drops the message while no project is
	  * set.
	  */
	 public void log(String message, int msgLevel)
	    {
	        if (project != null) {
	        	project.log(message, msgLevel);
	        } 
	    }
	 
	 public void log(String message, Throwable throwable, int msgLevel) 
	    {
	        if (project != null) {
	        	project.log(message,throwable, msgLevel);
	        } 
	    }
	


	public static void main(String[] args) {

	}

}
