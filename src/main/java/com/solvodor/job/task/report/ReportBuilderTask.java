/*
 * An Ant task that renders one report. It looks up a ReportEngine stored in the project under
 * reportEngineRef and builds template into target, in a format taken from target's extension.
 * Parameters come from the query-style parameter string or, if that is unset, from nested param
 * elements. Any images the engine returns are then moved from the image.director folder into a
 * folder beside target, named from image.url.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.util.BaseConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Property;

public class ReportBuilderTask extends Task {
	private HashSet params = new HashSet();
	private String reportEngineRef = "reportEngine";
	private String template = null;
	private String target = null;
	private String format = "pdf";
	private String pageRange = "0";
	private String parameter;
	
	public Property createParam(){
		Property p = new Property();
		p.setTaskName("property");
		this.params.add(p);
		return p;
	}
	
	public void setReportEngineRef(String reportEngineRef) {
		this.reportEngineRef = reportEngineRef;
	}
	public void setTemplate(String template) {
		this.template = template;
	}

	/**
	 * Sets the format by extension, ignoring case: .htm or .html gives html, .xls gives xls, and
	 * anything else gives pdf. For .rptdocument the whole target path becomes the format, so
	 * "out/a.rptdocument" gives "out/a.rptdocument".
	 */
	public void setTarget(String target) {
		this.target = target;
		if ((target.toLowerCase().endsWith(".htm"))
				|| (target.toLowerCase().endsWith(".html"))) {
			this.format = "html";
		} else if (target.toLowerCase().endsWith(".xls")) {
			this.format = "xls";
		}else if(target.toLowerCase().endsWith(".rptdocument")){
			this.format = target;
		}else {
			this.format = "pdf";
		}
	}
	public void execute() {
		try {		
			Object obj = getProject().getReference(this.reportEngineRef);
			if (obj == null) 
				throw new Exception("Report Engine not init.");
			ReportEngine reportBuilder = (ReportEngine) obj;

			FileOutputStream fos = null;
			// For a .rptdocument target no stream is opened, and the engine receives null as the
			// output.
			if(!this.format.endsWith(".rptdocument"))
				fos = new FileOutputStream(target);
					
			Map parameters = new HashMap();	
			// A parameter string takes priority over nested params. A nested value "1,2" becomes
			// the array ["1","2"], while "1" stays a string.
			if(parameter == null){
				Object[] ps = this.params.toArray();
				for(int i=0;i<params.size();i++){		
					Property p = (Property)ps[i];		
					parameters.put(p.getName(), p.getValue().split(",").length >1 ?p.getValue().split(","):p.getValue());
				}
			}else {
				parameters = URL2Map(parameter);	
			}
			
			Map images = reportBuilder.build(this.template, fos, this.format,parameters, this.pageRange);	

			if (fos != null) {
				fos.flush();
				fos.close();
			}
			
			//把改文件夹下所有的图片都放到报表同级的图片目录下
			File f = new File(this.target);
			String p = BaseConfig.getProperty("image.url");
			// The image folder is the target's parent plus image.url with every dot removed, so
			// "./images/" gives "/images/". Each image's file name is appended directly below, so
			// image.url needs a trailing separator.
			new File(f.getParent() +p.replace(".", "")).mkdirs();
			
			if(images != null && !images.isEmpty()){
				Iterator it = images.keySet().iterator();
				while(it.hasNext()){
					String fpath = String.valueOf(it.next());
					File file = new File(BaseConfig.getProperty("image.director") +"/" + fpath);
					File imgF = new File(f.getParent() + p.replace(".", "") + file.getName());
					file.renameTo(imgF);
				}
			}
					
		} catch (Exception e) {
			// Any failure, including a missing engine, is wrapped in a BuildException so Ant
			// reports the task as failed.
			throw new BuildException(e);
		}
	}
	
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	private Map URL2Map(String param){
		
		Map para = new HashMap();
		String[] params = param.split("&");
		for(int i=0;i<params.length;i++){
			String[] paraminfo = params[i].split("=");
			if(paraminfo.length < 2)
				para.put(paraminfo[0],"");
			else {
				String value = paraminfo[1];
				if(value.indexOf(",") != -1){
					String[] values = value.split(","); 
					Object[] p = new Object[values.length]; 					
					for(int j=0;j<values.length;j++){						
						p[j] = values[j];
					}
					para.put(paraminfo[0],p);	
				}else{
					para.put(paraminfo[0],paraminfo[1]);	
				}				
			}
		}
		return para;
	}
	
}
