/*
 * Tracks report jobs in the report database set by report.db.*, where each fuws_report_file_new
 * row has a state of W (waiting) or R (running). getWatingReport reads the waiting rows and
 * rewrites their paths from the app-server prefix to the report-server prefix. transResult and
 * addMap then merge rows that share a file_id into one job map with the keys id, templates,
 * format, target and parameter, and the caller's cache is filled up to 10 jobs. updateReportState
 * writes a new state for one file_id, and getRuningReport moves R rows back to W.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.report.base.IReportState;
import com.solvodor.job.util.BaseConfig;

import java.io.File;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class ImplXLRState implements IReportState{

	private String waitSql = "select t.xlssrc,t1.file_id,t1.url,t1.paramter,t1.target_file_name " +	
									 "from fuws_report_new t,fuws_report_file_new t1 where t.reportid=t1.reportid and  t1.state='W' " +
									 "order by file_id";	
	
	/**
	 * Puts every running row back to waiting. The dispatcher calls this once at start-up, so jobs
	 * left in R are picked up by the next poll.
	 */
	private String runSql = "update fuws_report_file_new set state='W' where state='R'";
	private String updSql = "update fuws_report_file_new set state=? where file_id=?";
	/**
	 * The field is public, but jdbcTemplate is built only in setDataSource. Assigning the field
	 * directly would leave queries running against the old source.
	 */
	public DataSource dataSource = null;
	private JdbcTemplate jdbcTemplate = null;
	
	private static Log log = LogFactory.getLog(ImplXLRState.class);
	
	/** 报表数据库取自配置 report.db.* */
	public ImplXLRState() {
		BasicDataSource ds = new BasicDataSource();
		ds.setDriverClassName(BaseConfig.getProperty("report.db.driver"));
		ds.setUrl(BaseConfig.getProperty("report.db.url"));
		ds.setUsername(BaseConfig.getProperty("report.db.username"));
		ds.setPassword(BaseConfig.getProperty("report.db.password"));
		setDataSource(ds);
	}
	
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;	
		jdbcTemplate = new JdbcTemplate(this.dataSource);
	}
	
	/**
	 * The returned list is always empty; the useful work is the update that moves every R row back
	 * to W.
	 */
	public List getRuningReport() {
		List rst = new ArrayList();	
		jdbcTemplate.update(runSql);		
		return rst;
	}

	/**
	 * 装载报表等待参数 
	 */
	public void getWatingReport(final List cacheReport) {	
		if(cacheReport.size() >= 10){	
			return;
		}
		// Both properties are used as plain-text prefixes in String.replace. If either is missing,
		// or a column is null, replace throws NullPointerException. That is not a
		// DataAccessException, so it escapes this method.
		final String rptpath = BaseConfig.getProperty("ReportUrlForRptServer");
		final String apppath = BaseConfig.getProperty("ReportUrlForAppServer");
		List list = null;
		try{	
			// Each row becomes a flat map with the keys xlssrc, file_id, url, target_file_name and
			// paramter. The three path columns are already rewritten to the report-server prefix.
			list = jdbcTemplate.query(waitSql, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					Map map = new HashMap();
					String xlssrc = rs.getString("xlssrc");
					String xlssrcnew = xlssrc.replace(apppath, rptpath);//替换路径
					map.put("xlssrc", xlssrcnew); 	
					map.put("file_id",rs.getString("file_id"));
					String url = rs.getString("url");
					String urlnew = url.replace(apppath, rptpath);//替换路径
					map.put("url", urlnew);
					String target_file_name = rs.getString("target_file_name");
					String target_file_name_new = target_file_name.replace(apppath, rptpath); //替换路径
					map.put("target_file_name",target_file_name_new);
					
					Clob clob = rs.getClob("paramter");
					// Reads the whole CLOB as one string. getSubString is 1-based, and the length
					// is cast to int. A null CLOB stays null (a report without parameters).
					map.put("paramter", clob == null ? null : clob.getSubString(1, (int) clob.length()));
					return map;
				}
			});
		}catch(DataAccessException e){
			// On a database error only the message is logged. list stays null, so the cache is
			// left as it was.
			log.warn(e.getMessage());
		}
		if(list != null){
			list = transResult(list);		
			// Stops once the cache reaches 10. A job already in the cache, compared by its id, is
			// not added twice (multi-value parameters are arrays, which never compare equal).
			for(int i=0;((i < list.size()) && (cacheReport.size() < 10));i++){
				Object obj = list.get(i);
				boolean cached = false;
				for(int j=0;j<cacheReport.size();j++)
					cached = cached || ((Map)obj).get("id").equals(((Map)cacheReport.get(j)).get("id"));
				if(!cached)
					cacheReport.add(obj);			
			}	
		}
	}		
	
	/**
	 * 更新报表状态信息 
	 * @param map
	 * @return
	 */
	public boolean updateReportState(Map map) {
		// Reads the state and file_id keys of the map. It returns false whatever the update does.
		jdbcTemplate.update(updSql,new Object[]{map.get("state"),map.get("file_id")});		
		return false;
	}

	/**
	 * Parses a query-style string by splitting on & and then on =. For example "a=1,2&b&c=x" gives
	 * a as the array [1,2], b as "", and c as "x". Only the text between the first and second = is
	 * kept, so "k=a=b" gives k the value "a".
	 */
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
	/**
	 * Calls addMap once per row, so rows with the same file_id end up in one job. A merged job is
	 * removed and re-added at the end, so the output order can differ from the row order.
	 */
	private List transResult(List list){
		List rst = new ArrayList();
		Iterator it = list.iterator();
		while(it.hasNext()){
						
			Map map = (Map)it.next();
			addMap(rst,map);			
		}
		
		return rst;		
	}
	/**
	 * If a job with this file_id already exists, a new map is built that reuses the existing
	 * templates list, parameter map and format map. This row's template, parameter and format are
	 * added to them, and the job's target is set to this row's url. Otherwise a new job is started
	 * with one-entry collections.
	 */
	private void addMap(List list,Map map){
		Map target = new HashMap();
		Object id = map.get("file_id");
		Iterator it = list.iterator();
		boolean flag = false;
		while(it .hasNext()){
			Map tmp = (Map)it.next();
			if(tmp.get("id").equals(id)){
				target.put("id",tmp.get("id"));				
				List template = (List)tmp.get("templates");
				Map temp = new HashMap();
				temp.put(map.get("xlssrc"),map.get("target_file_name"));
				template.add(temp);
				target.put("templates",template);
				target.put("target",map.get("url"));
				Map p = (Map)tmp.get("parameter");
				
				if(map.get("paramter") != null){
					Map param = URL2Map(map.get("paramter").toString());				
					p.put(map.get("target_file_name"), param);
					target.put("parameter",p);
				}
				Map format = (Map)tmp.get("format");
				File f = new File(map.get("target_file_name").toString());
				String name = f.getName();				
				// The format is the text after the last dot of the file name, so "out/r1.xls"
				// gives "xls". A name with no dot gives lastIndexOf -1, so the whole name becomes
				// the format.
				String strFormat = name.substring(name.lastIndexOf(".") + 1,name.length());
				format.put(map.get("xlssrc"),strFormat);
				target.put("format",format);
				list.remove(tmp);
				list.add(target);
				flag = true;
				break;
			}		
		}
		if(!flag){
			target.put("id",map.get("file_id"));
			Map template = new HashMap();			
			template.put(map.get("xlssrc"),map.get("target_file_name"));
			File f = new File(map.get("target_file_name").toString());
			String name = f.getName();
			Map formats = new HashMap();
			String src = (String)map.get("xlssrc");
			String strFormat = name.substring(name.lastIndexOf(".") + 1,name.length());
			formats.put(src,strFormat);
			target.put("format",formats);		
			List templates = new ArrayList();
			templates.add(template);
			target.put("templates",templates);
			target.put("target",map.get("url"));
			// A row without a parameter still gets an empty map keyed by its target file name, so
			// every new job has a parameter entry for its file.
			if(map.get("paramter") == null){
				Map tmp = new HashMap();
				tmp.put(map.get("target_file_name"),new HashMap());
				target.put("parameter", tmp);
			}else{
				Map param = URL2Map(map.get("paramter").toString());				
				Map tmp = new HashMap();
				tmp.put(map.get("target_file_name"),param);
				target.put("parameter", tmp);				
			}			
			list.add(target);
		}
	}
}
