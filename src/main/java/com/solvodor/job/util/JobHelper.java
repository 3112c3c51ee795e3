/*
 * Static helpers that turn task maps into Ant build XML, unzip archives through Ant's Expand task,
 * make time-based IDs, format and parse timestamps, run JDBC queries into lowercase-keyed maps,
 * and substitute ${name} placeholders from a parameter map. Build files are named with getUniqueId
 * and written to the temp directory. parseUrl2Map splits a query string and then passes the map to
 * replaceVariants. getBaseDir works out a directory once and caches it in a static field, which
 * setAntBaseDir can overwrite.
 */
package com.solvodor.job.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Expand;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

public class JobHelper {

	/**
	 * Shared by every getUniqueId call for the random eight-hex-digit part of the ID.
	 */
	private static Random random = new Random();
	
	/**
	 * A new SimpleDateFormat is made on each call, so calls never share that non-thread-safe
	 * class. The pattern is the one parseDate reads.
	 */
	public static String formatDate(Date date){
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return f.format(date);
	}
	
	/**
	 * Same pattern as formatDate, applied to the current time. parseUrl2Map puts this string in
	 * place of ${now}.
	 */
	public static String getNowDate() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return f.format(new Date());
	}
    
	 /**
	  * Joins the current time in hex, eight hex digits of the thread's hash code and eight of a
	  * random int, then uppercases the result.
	  */
	 public static String getUniqueId() {
			// Padding with zeros and then keeping the last eight characters fixes the width, so
			// nextInt() = 255 gives "000000ff".
			String rst = "00000000" + Integer.toHexString(random.nextInt());
	        rst = rst.substring(rst.length()-8);
	        // The thread hash is padded the same way, and taking the last 16 characters keeps its
	        // eight digits plus the random eight.
	        rst = "00000000" + Integer.toHexString(Thread.currentThread().hashCode()) + rst;
	        rst = Long.toHexString(System.currentTimeMillis()) + rst.substring(rst.length()-16);
	    	return rst.toUpperCase();
     }

	@SuppressWarnings({ "rawtypes", "unused" })
	public static void unzip(String zipFilepath, String destinationDir) {
		// Ant's Expand needs a project and an owning target to run. This local subclass supplies
		// fresh ones so execute() works outside any build file.
		final class Expander extends Expand {
			public Expander() {
				super();
				// set a dummy project an init() it!
				setProject(new Project());
				getProject().init();
				setTaskName("unzip");
				setTaskType("unzip");
				setOwningTarget(new Target());
			}
		}

		Expander expander = new Expander();
		expander.setSrc(new File(zipFilepath));
		expander.setDest(new File(destinationDir));
		expander.execute();
	}


	/**
	 * Writes the XML built from the task map into <tmpdir>/<uniqueId>.xml and returns that path.
	 * The content matches what saveTask2BuildFile2 returns as a string.
	 */
	public static String saveTask2BuildFile(Map task) throws Exception {
		String fileName = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir may or may not end in a separator, so one is added when it is missing.
		if (!fileName.endsWith(File.separator)) {
			fileName += File.separator;
		}
		fileName += getUniqueId() + ".xml";
		FileOutputStream os = new FileOutputStream(fileName);
		try {
			String taskName = (String) task.get("task_name");
			String taskContent = (String) task.get("job_content");
			
			// The flag is job_result_flag_value if it is not blank, else job_result_flag.
			// "no_flag" becomes the task name plus "[${etl_dd}]", e.g. "load[${etl_dd}]", which
			// leaves ${etl_dd} for Ant to expand.
			String result_flag = (String) task.get("job_result_flag_value");
			if(StringUtils.isBlank(result_flag)){
				result_flag = (String)task.get("job_result_flag");
			}
			if("no_flag".equals(result_flag)){
				result_flag = (String)task.get("task_name") + "[${etl_dd}]";
			}
			// A non-blank flag is written as an Ant property named result_flag, and a blank one
			// writes nothing.
			if (StringUtils.isNotBlank(result_flag)) {
				result_flag = MessageFormat.format("<property name=\"result_flag\" value=\"{0}\"/>\n", result_flag);
			} else {
				result_flag = "";
			}
			os.write("<?xml version=\"1.0\"?>\n".getBytes());	
			// Content with no <target element is wrapped in a target named after the task, which
			// is also the project default, and the custom taskdefs are declared.
			if (taskContent.indexOf("<target") < 0 ) {
				
				
				os.write(("<project name=\"" + taskName + "\" default=\""
				     + taskName + "\">\n").getBytes("UTF-8"));			  
				os.write("<taskdef name=\"syncbuffer\" classname=\"com.solvodor.job.task.SyncBufferTask\"/>\n".getBytes("UTF-8"));
				os.write("<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>\n".getBytes("UTF-8"));	
				os.write(result_flag.getBytes("UTF-8"));
				os.write(("<target name=\"" + taskName + "\">\n").getBytes("UTF-8"));
				os.write(taskContent.getBytes("UTF-8"));
				os.write("\n</target>\n".getBytes());
				
			} else {
				
				// Content that has its own targets is written as is, with the project default set
				// to "default", so that content has to define a target of that name for Ant's
				// default run.
				os.write(("<project name=\"" + taskName + "\" default=\"default\">\n")
						.getBytes("UTF-8"));
				os.write(result_flag.getBytes("UTF-8"));
				os.write(taskContent.getBytes("UTF-8"));
				
			}
			os.write("</project>\n".getBytes());
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Builds the same XML as saveTask2BuildFile but returns it as a string. Any exception is
	 * printed, and whatever had been appended so far is returned.
	 */
	public static String saveTask2BuildFile2(Map task) throws Exception {
		StringBuffer rst = new StringBuffer();
		try {
			String taskName = (String) task.get("task_name");
			String taskContent = (String) task.get("job_content");

			String result_flag = (String) task.get("job_result_flag_value");
			if(StringUtils.isBlank(result_flag)){
				result_flag = (String)task.get("job_result_flag");
			}
			if("no_flag".equals(result_flag)){
				result_flag = (String)task.get("task_name") + "[${etl_dd}]";
			}
			if (StringUtils.isNotBlank(result_flag)) {
				result_flag = MessageFormat.format("<property name=\"result_flag\" value=\"{0}\"/>\n", result_flag);
			} else {
				result_flag = "";
			}
			rst.append("<?xml version=\"1.0\"?>\n");
			if (taskContent.indexOf("<target") < 0) {
				
				rst.append("<project name=\"" + taskName + "\" default=\""
						+ taskName + "\">\n");
				rst.append("<taskdef name=\"syncbuffer\" classname=\"com.solvodor.job.task.SyncBufferTask\"/>\n");
				rst.append("<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/>\n");			 
				rst.append(result_flag);
				rst.append("<target name=\"" + taskName + "\">\n");
				rst.append(taskContent);
				rst.append("\n</target>\n");
			} else {
				
				rst.append("<project name=\"" + taskName + "\" default=\"default\">\n");
				rst.append(result_flag);
				rst.append(taskContent);
			}
			rst.append("</project>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst.toString();
	}

	/**
	 * Reads the formatDate pattern. Text that does not parse yields the current time instead of an
	 * error.
	 */
	public static Date parseDate(String date) {
		Date rst;
		try{			
			rst=DateUtils.parseDate(date, new String[]{"yyyy-MM-dd HH:mm:ss.SSS"});
		}catch(ParseException e){
			rst = new Date(); 	
		}
		return rst;
	}

	@SuppressWarnings("rawtypes")
	public static List queryForList(JdbcTemplate jt, String sql, Object[] args) {
		return jt.query(sql, args, new ColumnMapRowMapperForKeyToLowerCase());
	}

	/**
	 * Builds the same per-row map as Spring's ColumnMapRowMapper, but with lowercased keys. The
	 * label is used, or the column name when the label is blank. If two columns lowercase to the
	 * same key, only the later value is kept.
	 */
	static class ColumnMapRowMapperForKeyToLowerCase extends ColumnMapRowMapper {

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			Map mapOfColValues = createColumnMap(columnCount);
			for (int i = 1; i <= columnCount; i++) {
				String col = rsmd.getColumnLabel(i);
				if (StringUtils.isBlank(col)) {
					col = rsmd.getColumnName(i);
				}
				String key = getColumnKey(col).toLowerCase();
				Object obj = getColumnValue(rs, i);
				mapOfColValues.put(key, obj);
			}
			return mapOfColValues;
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void replaceVariants(Map varMap, Map parameterMap, String warnMessage) {
		for (Iterator keys = varMap.keySet().iterator(); keys.hasNext();) {
			String name = (String) keys.next();
			String value = (String) varMap.get(name);
			if (StringUtils.isBlank(value))
				continue;
			Pattern p = Pattern.compile("\\$\\{[^}]+}");
			Matcher m = p.matcher(value);
			while (m.find()) {
				// The pattern has no capture groups, so groupCount() is 0 and only the whole
				// match, such as "${day}", is handled.
				for (int i = 0; i <= m.groupCount(); i++) {
					String varName = m.group(i);
					if (varName.length() < 3)
						continue;
					// Strips "${" and "}" to get the parameter name.
					varName = varName.substring(2, varName.length() - 1);
					Map para = (Map) parameterMap.get(varName);
					String varValue = para == null ? null : (String) para.get("para_value");
					if (StringUtils.isBlank(varValue)) {
						varValue = "";
						Logger.getLogger(JobHelper.class).warn(MessageFormat.format(warnMessage, name, varName));
					}
					// quoteReplacement keeps a $ or \ in the value from being read as a group
					// reference.
					value = value.replaceAll("\\$\\{" + varName + "}", Matcher.quoteReplacement(varValue));
				}
			}
			varMap.put(name, value);
		}
	}

	@SuppressWarnings("rawtypes")
	public static Map parseUrl2Map(String url, Map parameterMap, String warnMessage) {
		Map rst = new HashMap();
		if (StringUtils.isBlank(url)) {
			return rst;
		}
		String nowUrl = url.replaceAll("\\$\\{now}", getNowDate());
		String[] ps = nowUrl.split("&");
		for (int i = 0; i < ps.length; i++) {
			int pos = ps[i].indexOf("=");
			rst.put(ps[i].substring(0, pos), ps[i].substring(pos + 1));
		}
		replaceVariants(rst, parameterMap, warnMessage);
		return rst;
	}

	/**
	 * Trims the text and shortens it to fit a byte budget measured in the platform default
	 * charset, adding "..." when it cuts. For length 10 and 20 ASCII characters, len starts at 8
	 * and the first pass cuts to 7 characters (7 bytes, not over 7), giving 10 bytes with the
	 * suffix. Multibyte text loses one character per pass until it fits.
	 */
	public static String getStringForSize(String str, int length) {
		if (str == null) {
			return "";
		}
        str=str.trim();
        if (str.getBytes().length <= length) {
            return str;
        }
        String rst = str;
        int len = Math.min(length-2, str.length()); // multibyte text has fewer characters than bytes
        while (rst.getBytes().length > length-3) {
        	len--;
            char[] cs = new char[len];
            rst.getChars(0, len, cs, 0);
            rst = new String(cs);
        }
        return rst + "...";
    }

	 /**
	  * Cached result of getBaseDir. Null means it has not been computed yet.
	  */
	 private static String AntBaseDir=null;
	
	 /**
	  * Takes the URL of this class file, strips the file: and jar: prefixes (keeping a Windows
	  * drive letter), and, if the path contains "classes", keeps what precedes "/classes" and
	  * appends "/classes/jobs". "file:/C:/app/WEB-INF/classes/com/..." gives
	  * "C:/app/WEB-INF/classes/jobs". A missing directory or any exception falls back to
	  * java.io.tmpdir. The result, fallback included, is cached.
	  */
	 public static String getBaseDir(String path){
		 if(AntBaseDir!=null){
			 return AntBaseDir;
		 }
		 String str= "";
		 try{
			 URL url = JobHelper.class.getClassLoader().getResource("com/solvodor/job/util/JobHelper.class");
			 str = url.toString();
			 str = URLDecoder.decode(str,"UTF-8");
			 str = str.replaceAll("file:/([A-Za-z]:)", "$1");
			 str = str.replaceAll("file:", "");
			 str = str.replaceAll("jar:/([A-Za-z]:)", "$1");
			 str = str.replaceAll("jar:", "");
			 if( str.indexOf("classes")>0){
				 str = str.split("/classes")[0] + "/classes/jobs";
			 }
			 File file = new File(str);
			 if(!file.exists()){
				 str = System.getProperty("java.io.tmpdir");
			 }
		 }catch (Exception e) {
			e.printStackTrace();
			str =  System.getProperty("java.io.tmpdir");
		}
        AntBaseDir=str;
		return str;
		 
	 }
	 
	/**
	 * Replaces the cached value, so later getBaseDir calls return it without a lookup.
	 */
	public static void setAntBaseDir(String antBaseDir) {
		AntBaseDir = antBaseDir;
	}

	public static void main(String[] s){
		System.out.println(JobHelper.getBaseDir(""));

		// Prints the allocated heap as a whole percentage of the maximum heap, truncated by
		// integer division.
		System.out.println(Runtime.getRuntime().totalMemory()*100/Runtime.getRuntime().maxMemory());
	}
	
}
