/*
 * Ant XmlProperty variant: with format "echoproperties" it reads every property element's name and
 * value attributes into user properties; otherwise it uses the inherited loading. Overrides of
 * getResource and setSrcResource keep the current source in xmlsrc, so the alternative path can
 * parse a file directly or read any other resource as a stream.
 */
package com.solvodor.job.task;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.XmlProperty;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlPropertyEx extends XmlProperty {
	  private String format = null;
	  private Resource xmlsrc;

	  public void setFormat(String format) {
		  this.format = format;
	  }

	  @Override
	  public void execute() throws BuildException {
		  if ("echoproperties".equals(format)) {
			  executeForEchoproperties();
		  } else {
			  super.execute();
		  }
	  }

	  @Override
	  protected Resource getResource() {
		  // Recording the resource here makes xmlsrc refer to the same resource that
		  // executeForEchoproperties checks.
		  xmlsrc = super.getResource();
		  return xmlsrc;
	  }
	  
	  @Override
		public void setSrcResource(Resource src) {
			super.setSrcResource(src);
			xmlsrc = src;
		}

		public void setFile(File src) {
			setSrcResource(new FileResource(src));
		}
	  
	  protected boolean supportsNonFileResources() {
	    // Exact class comparison, so any further subclass reports false.
	    return this.getClass().equals(XmlProperty.class) || this.getClass().equals(XmlPropertyEx.class);
	  }
	  /**
	   * Load the properties.
	   *
	   * @throws BuildException on error
	   */
	  public void executeForEchoproperties() throws BuildException {
	    Resource r = getResource();
	    if (r == null) {
	      String msg = "XmlProperty task requires a source resource";
	      throw new BuildException(msg);
	    }
	    try {
		    if(!r.isExists()){
		    	// A missing source is not an error; no property is set.
		    	return;
	    	}
		    DocumentBuilderFactory factory =
	          DocumentBuilderFactory.newInstance();
	        factory.setNamespaceAware(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        builder.setEntityResolver(getEntityResolver());
	        Document document = null;
	        if(xmlsrc instanceof FileResource){
	        	document = builder.parse(((FileResource)xmlsrc).getFile());
	        }else{
		        document = builder.parse(xmlsrc.getInputStream());
	        }

		    Element  topElement = document.getDocumentElement();
	        // Matches property elements at any depth under the root. An absent attribute reads as
	        // an empty string, and user properties replace any existing value.
	        NodeList nodeList = topElement.getElementsByTagName("property");
	        for(int i=0;i<nodeList.getLength();i++){
	        	Element node = (Element) nodeList.item(i);
        		String name = node.getAttribute("name");
        		String value = node.getAttribute("value");
        		getProject().setUserProperty(name, value);
	        }
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	throw new BuildException("Failed to load " + r, ex);
	    }
	  }

}
