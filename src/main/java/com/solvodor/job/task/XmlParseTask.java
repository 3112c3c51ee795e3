/*
 * Ant task that SAX-parses XML from a file or an inline string and turns each element's text and
 * each attribute into a dotted key passed to outputParameter. With no prefix, every key becomes a
 * user property. With a prefix, keys under it become properties or fill paramMap. When the element
 * whose path equals the prefix closes, the nested sequential body runs once as a macro instance.
 * Type "esb" builds keys from "name" attributes instead of tag names. With keepgoing, failed runs
 * are logged and counted, and one summary failure is thrown after the whole document is parsed.
 */
package com.solvodor.job.task;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//解析xml文件，循环形成任务
public class XmlParseTask extends Task {
    /**
     * When set, the file is read and xml is ignored.
     */
    private String file;
    /**
     * Comma-separated names; each is lowercased and declared as a macro attribute. When blank,
     * prefixed values become user properties instead of filling paramMap.
     */
    private String params;
    private String xml;
    private MacroDef macroDef;
    /**
     * Both counters are reset at the start of each execution and feed the keepgoing summary
     * message.
     */
    private int taskCount = 0;
    private int errorCount = 0;
    private String prefix = "";
    private boolean keepgoing = false;
    private String type = null;
    private String encoding = null;
    /**
     * Keys are lowercased with the prefix stripped. The map is never cleared, so a value missing
     * from one repeated element keeps the previous element's value.
     */
    private Map<String,String> paramMap = new HashMap<String,String>();

    public void setFile(String file) {
		this.file = file;
	}
	public void setXml(String xml) {
		this.xml = xml;
	}
    
    public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setKeepgoing(boolean keepgoing) {
		this.keepgoing = keepgoing;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
     * Returns the object to hold sequential tasks.
     * @return An empty Sequential object.
     */
    public Object createSequential() {
        // Without a nested sequential, macroDef stays null and each iteration is only counted.
        macroDef = new MacroDef();
        macroDef.setProject(getProject());
        return macroDef.createSequential();
    }

    // --------------------------------- Task Entry Point ---------------------------------

    /**
     * Task entry point.
     */
    public void execute() {
        if (file == null && xml == null) {
            throw new BuildException("You must set file or xml");
        }
        doTheTasks();
    }

    // --------------------------------- Implementation ---------------------------------

    /**
     * Iterates the sequential tasks.
     */
    private void doSequentialIteration() {
        if (macroDef == null) return;

        MacroInstance instance = new MacroInstance();
        instance.setProject(getProject());
        instance.setOwningTarget(getOwningTarget());
        instance.setMacroDef(macroDef);
        if (StringUtils.isNotBlank(params)) {
        	String[] ss = params.split(",");
        	for (int i=0; i<ss.length; i++) {
        		// Lowercasing matches both the attributes declared in doTheTasks and the keys of
        		// paramMap; a name with no collected value is passed as null.
        		String name = ss[i].toLowerCase();
        		instance.setDynamicAttribute(name, paramMap.get(name));
        	}
        }
        instance.execute();
    }

    /**
     * Does one iteration token.
     */
    private void doToken() {
        try {
            // Counted before running, so a failed iteration still appears in the total.
            taskCount++;
            doSequentialIteration();
        } catch (BuildException bx) {
            if (!keepgoing) {
                // Without keepgoing this leaves through the SAX parse and is wrapped again in the
                // catch of doTheTasks.
                throw bx;
            }
            log(bx.getMessage(), Project.MSG_ERR);
            errorCount++;
        }
    }

    /**
     * Does the execution iterations.
     */
    private void doTheTasks() {
        errorCount = 0;
        taskCount = 0;
        // Attributes are declared only while the macro has none, so running the task again does
        // not add them twice.
        if (StringUtils.isNotBlank(params) && macroDef != null && macroDef.getAttributes().isEmpty()) {
        	String[] ss = params.split(",");
        	for (int i=0; i<ss.length; i++) {
        		MacroDef.Attribute attribute = new MacroDef.Attribute();
        		attribute.setName(ss[i].toLowerCase());
        		macroDef.addConfiguredAttribute(attribute);
        	}
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        InputStream is = null;
        try {
        	// 不解析外部实体
        	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	SAXParser saxParser = spf.newSAXParser();
        	if(file!=null){
        		is = new FileInputStream(file);
        	}else{
        		if (StringUtils.isBlank(encoding)) {
        			// Takes the first encoding="..." in the text, e.g. encoding="ISO-8859-1" makes
        			// the string be encoded as ISO-8859-1, so the bytes agree with what the parser
        			// reads from the declaration.
        			Pattern p = Pattern.compile("encoding=[\"']([^\"']*)[\"']");
        			Matcher m = p.matcher(xml);
        			if (m.find()) {
        				// Stored in the field, so later executions reuse it without searching
        				// again.
        				encoding = m.group(1);
                    	is = new ByteArrayInputStream(xml.getBytes(encoding));
        			} else {
        				// 无编码声明时XML按UTF-8解析
        				is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        			}
        		} else {
                	is = new ByteArrayInputStream(xml.getBytes(encoding));
        		}
	        }
        	if ("esb".equals(type)) {
    			saxParser.parse(is, new PraseXML4ESB(this));
        	} else {
    			saxParser.parse(is, new PraseXML(this));
        	}
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}

        // E.g. with keepgoing, 2 failing iterations out of 5 give "2 of 5 iterations failed" once
        // parsing has finished.
        if (keepgoing && (errorCount != 0)) {
            throw new BuildException("Keepgoing execution: " + errorCount + 
            		                 " of " + taskCount + " iterations failed.");
        }
    }

	public void outputParameter(String paramName, String paramValue) {
		if (StringUtils.isBlank(prefix)) {
			getProject().setUserProperty(paramName, paramValue);
		} else if (prefix.equals(paramName)) {
			doToken();
		} else if (paramName.startsWith(prefix)) {
			if (StringUtils.isBlank(params)) {
				// Skips the prefix and its separator: prefix "root.item" turns "root.item.name"
				// into "name" and "root.item@id" into "id".
				getProject().setUserProperty(paramName.substring(prefix.length()+1), paramValue);
			} else {
				paramMap.put(paramName.substring(prefix.length()+1).toLowerCase(), paramValue);
			}
		}
	}
	// --------------------------------- implement ---------------------------------
	class PraseXML extends DefaultHandler {

		/**
		 * Stack of open element names, joined with dots to form the key.
		 */
		private Vector<String> tagName;
		private String tagValue;
		private XmlParseTask task;

		public PraseXML(XmlParseTask task) {
			this.task = task;
		}

		@Override
		public void startDocument() throws SAXException {
			tagName = new Vector<String>();
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			tagName.add(qName);
			// 输出属性
			output(attributes);
			// 清空值
			tagValue = "";
		}

		/**
		 * The parser may deliver one text node in several calls, so the pieces are appended.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// 标签值;
			tagValue += (new String(ch, start, length));
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Since every element start and end resets tagValue, a parent's value holds only the
			// text after its last child closed.
			output(null);
			// 移除标签名
			tagName.remove(tagName.size() - 1);
			tagValue = "";
		}

		public void output(Attributes attributes) {
			StringBuffer key=new StringBuffer();
			for (String tag : tagName) {
				key.append(".");
				key.append(tag);
			}
			if(attributes!=null){
				for(int i=0;i<attributes.getLength();i++){
					task.outputParameter(key.substring(1)+"@"+attributes.getQName(i), attributes.getValue(attributes.getQName(i)));
				}
			}else{
				// E.g. text 7 in <a><b> gives key "a.b" with value "7"; an attribute id on b gives
				// "a.b@id".
				task.outputParameter(key.substring(1),tagValue);
			}
		}
	}
	
	/**
	 * Builds keys from the "name" attributes of open elements, e.g. <msg name="req"><field
	 * name="id">7</field></msg> emits "req@name", "req.id@name", then "req.id"="7" and "req"="".
	 */
	class PraseXML4ESB extends DefaultHandler {

		private Vector<String> tagName;
		private Vector<String> pathName;
		/**
		 * Marks tag paths whose element pushed a name, so the matching end pops exactly one entry
		 * from pathName.
		 */
		private HashMap<String,String> paths;
		private String tagValue;
		private XmlParseTask task;

		public PraseXML4ESB(XmlParseTask task) {
			this.task = task;
		}

		@Override
		public void startDocument() throws SAXException {
			tagName = new Vector<String>();
			pathName = new Vector<String>();
			paths = new HashMap<String, String>();
		}

		@Override
		public void endDocument() throws SAXException {
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			tagName.add(qName);
			if(attributes.getValue("name")!=null){
				pathName.add(attributes.getValue("name"));
				// The key is the list form of the open tag names; the key is unique while that
				// element is open because depth differs.
				paths.put(tagName.toString(),"1");
			}
			// 输出属性
			output(attributes);
			// 清空值
			tagValue = "";
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// 标签值;
			tagValue += (new String(ch, start, length));
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// Emitted before popping, so the key still includes this element's own name.
			output(null);
			// 先按本标签的路径弹出name，再移除标签名
			if(paths.remove(tagName.toString()) != null){
				pathName.remove(pathName.size() - 1);
			}
			tagName.remove(tagName.size() - 1);
			tagValue = "";
		}

		public void output(Attributes attributes) {
			StringBuffer key=new StringBuffer();
			for (String tag : pathName) {
				key.append(".");
				key.append(tag);
			}
			// No named element is open (or only an empty name), so nothing is emitted.
			if(key.length()<2){
				return;
			}
			if(attributes==null){
				// 只含空白（缩进）的文本按空串输出，与紧凑写法相同
				if(tagValue.trim().length()>0){
					task.outputParameter(key.substring(1),tagValue);
				}else{
					task.outputParameter(key.substring(1),"");
				}
			}else if(attributes!=null){
				for(int i=0;i<attributes.getLength();i++){
					task.outputParameter(key.substring(1)+"@"+attributes.getQName(i), attributes.getValue(attributes.getQName(i)));
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
	}
}
