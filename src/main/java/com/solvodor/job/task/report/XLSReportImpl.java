/*
 * Implements IReportState over the report tables through a Spring JdbcTemplate, which only
 * setDataSource builds, so that setter must run before any other method. Jobs in state R are put
 * back to W. Waiting W rows are read into a list owned by the caller, with their path prefixes
 * rewritten from the app-server form to the report-server form and their parameter text parsed
 * into a map. Finished jobs get their state written back by file_id and target file name.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.report.base.IReportState;
import com.solvodor.job.util.BaseConfig;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.tools.ant.Project;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * <p>类名：XLSReportImpl<p>
 */
public class XLSReportImpl implements IReportState {

	private String waitSql="select t.user_id,t.xlssrc,t1.file_id,t1.url,t1.paramter,t1.target_file_name from fuws_report_new t,fuws_report_file_new t1 where t.reportid=t1.reportid and  t1.state='W' order by file_id";
	private String runSql="update fuws_report_file_new set state='W' where state='R'";
	private String updSql="update fuws_report_file_new set state=? where file_id=? and target_file_name=?";
	public DataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private Project prj;
	//缓存报表的最大个数
	private int cacheReportNum=5;
	
	public DataSource getDataSource() {
		return dataSource;
	}
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
		jdbcTemplate=new JdbcTemplate(this.dataSource);
	}
	public List getRuningReport() {
		List rst=new ArrayList();
		// Every R row becomes W again; the returned list is always empty.
		jdbcTemplate.update(runSql);
		return rst;
	}
	public void getWatingReport(List cacheReport) {
		// This fixed limit of 10 is checked before querying and does not depend on cacheReportNum.
		// With the default of 5, the loop below stops adding once the list holds 5 entries.
		if(cacheReport.size()>=10){
			return;
		}
		final String rptpath=BaseConfig.getProperty("ReportUrlForRptServer");
		final String apppath=BaseConfig.getProperty("ReportUrlForAppServer");
		List list=null;
		try{
			list=jdbcTemplate.query(waitSql,new RowMapper(){
					public Object mapRow(ResultSet rs, int rowNum)throws SQLException {
						Map map=new HashMap();
						String xlssrc=rs.getString("xlssrc");
						String userId=rs.getString("user_id");
						// Each occurrence of the ReportUrlForAppServer value is replaced by the
						// ReportUrlForRptServer value. The same swap is applied to url and
						// target_file_name below.
						String xlssrcnew=xlssrc.replace(apppath, rptpath);
						map.put("user_id", userId);
						map.put("xlssrc", xlssrcnew);
						map.put("file_id", rs.getString("file_id"));
						String url=rs.getString("url");
						String urlnew=url.replace(apppath, rptpath);
						map.put("url", urlnew);
						String target_file_name=rs.getString("target_file_name");
						String target_file_name_new=target_file_name.replace(apppath, rptpath);
						map.put("target_file_name", target_file_name_new);
						Clob clob=rs.getClob("paramter");
						// The whole CLOB is read starting at position 1, because JDBC counts CLOB
						// positions from 1; a null column stays null.
						map.put("paramter", clob==null?null:clob.getSubString(1,(int)clob.length()));
						return map;
					}
				   
				}
			);
		}catch(DataAccessException e){
			// On a data-access error, the failure is logged through prj, which must have been set
			// first. list stays null, so nothing is added to the cache.
			prj.log("数据访问出错", e, Project.MSG_WARN);
		}
		if(list!=null){
			for(int i=0;i<list.size()&&cacheReport.size()<cacheReportNum;i++){
				Object obj=list.get(i);
				Map map=(Map)obj;
				boolean cached=false;	//缓存中的参数已转成Map，按file_id和target_file_name判断是否已缓存
				for(int j=0;j<cacheReport.size();j++){
					Map c=(Map)cacheReport.get(j);
					cached=cached||(map.get("file_id").equals(c.get("file_id"))&&map.get("target_file_name").equals(c.get("target_file_name")));
				}
				// Nothing here changes a row's state when it is cached, so later polls return the
				// same row again; this check stops it from being queued twice.
				if(!cached){
					Map param=map.get("paramter")==null?new HashMap():URL2Map(map.get("paramter").toString());	//没有参数时为空Map
					map.put("paramter", param);
					cacheReport.add(map);
				}
			}
		}
	}
	
	public boolean updateReportState(Map map) {
		jdbcTemplate.update(updSql,new Object[]{
			map.get("state"),
			map.get("file_id"),
			map.get("target_file_name")
		});
		// Returns false whatever number of rows the update touched.
		return false;
	}
	
	private Map URL2Map(String param){
		Map para=new HashMap();
		// Splits on & and then on =. For example, "ids=1,2&name=x&flag" maps ids to an Object
		// array {"1","2"}, name to "x" and flag to "". "a=" also maps to "" because split drops
		// the trailing empty part, "a=1=2" keeps only "1", and an empty string yields one entry
		// with an empty key.
		String[] params=param.split("&");
		for(int i=0;i<params.length;i++){
			String[] paraminfo=params[i].split("=");
			if(paraminfo.length<2){
				para.put(paraminfo[0], "");
			}else{
				String value=paraminfo[1];
				if(value.indexOf(",")!=-1){
					// Trailing empty parts are dropped here too, so "1," becomes a one-element
					// array.
					String[] values=value.split(",");
					Object[] p=new Object[values.length];
					for(int j=0;j<values.length;j++){
						p[j]=values[j];
					}
					para.put(paraminfo[0], p);
				}else{
					para.put(paraminfo[0], paraminfo[1]);
				}	
			}
		}
		
		return para;
	}
	/**
	 * @return the cacheReportNum
	 */
	public int getCacheReportNum() {
		return cacheReportNum;
	}
	/**
	 * @param cacheReportNum the cacheReportNum to set
	 */
	public void setCacheReportNum(int cacheReportNum) {
		this.cacheReportNum = cacheReportNum;
	}
	/**
	 * @return the prj
	 */
	public Project getPrj() {
		return prj;
	}
	/**
	 * @param prj the prj to set
	 */
	public void setPrj(Project prj) {
		this.prj = prj;
	}
	
}
