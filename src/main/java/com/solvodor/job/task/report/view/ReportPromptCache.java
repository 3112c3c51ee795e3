/*
 * Caches the query-form parameters of every report, read from sys_report and its parameter tables,
 * and renders them as the HTML for a report's prompt page. A row callback builds one Hashtable per
 * report id. Each table maps para_id to a ReportParameter and also holds a "brother" table that
 * maps a child para_id to its parent. init and updatePromptMsg fill the shared staging tables
 * tempRpt and tempName, then clone the parameters into allReport. getPromptMsg and
 * getAnalysisPromptMsg work on copies of a cached report, merge in the shared parameter sets
 * stored under fixed ids, sort by view order and pass the list to an HTMLControlBase. A
 * JdbcTemplate must be set, and init called, before any lookup.
 */
package com.solvodor.job.task.report.view;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.birt.report.model.api.util.StringUtil;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

/**
 * 报表查询参数缓存。
 * 1.初始化时将所有报表的参数读入内存，按报表分类保存
 * 2.静态值直接拆分成选项，下拉框类型通过convert_sql查询选项
 * 3.获取报表时对参数进行变量转换，连接兄弟控件，生成查询界面的html
 */
public class ReportPromptCache {

	/**
	 * Maps the para_type codes "0" to "7" to HTML input types; any other code maps to null, which
	 * processRow turns into an empty type attribute.
	 */
	private static Map	     map       = new HashMap();
	/**
	 * Last report name written by processRow, shared across all rows and reports.
	 */
	private String		     rptname   = "";
	private HTMLControlBase control   = null;
	private TransVariable    trans;
	//缓存报表全部参数
	private Hashtable        allReport = new Hashtable();
	//保存的报表与中文名称
	private Hashtable        allReportName = new Hashtable();
	//临时的报表容器
	private Hashtable        tempRpt   = new Hashtable();
	//临时的报表名称
	private Hashtable        tempName  = new Hashtable();
	//jdbc查询模板
	private JdbcTemplate     jdbcTemplate     = null;	
	//报表url地址缓存
	private List		     rptUrl;
	private static Log       log       = LogFactory.getLog(ReportPromptCache.class);
	private static Log       dbLog     = LogFactory.getLog("systemlog");
	
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	public JdbcTemplate getJdbcTemplate(){
		return jdbcTemplate;
	}
	//查询报表的所有的参数sql
	private String promptSql = "select t.rpt_id,t2.para_id,rpt_name,para_chname,"
		+ "para_name,para_defvalue,t2.parent_id,is_line,"
		+ "convert_sql,func_name,event_name,para_type,is_multiple,is_require,"
		+ "static_value,para_ref,data_type,t2.view_order,min_len,max_len, "
		+ "t2.context,t3.content from sys_report t left join sys_rpt_parameter t2 on (t.rpt_id=t2.rpt_id)"
		+ "left join sys_rpt_param_event t3 on (t2.rpt_id=t3.rpt_id and t2.para_id=t3.para_id)"
		+ " where t.type!='1'  union all "
		+ "select t2.rpt_id,t2.para_id,'' as rpt_name,para_chname,"//在这里连接一下固定的参数 
		+ "para_name,para_defvalue,parent_id,is_line,"
		+ "convert_sql,func_name,event_name,para_type,is_multiple,is_require,"
		+ "static_value,para_ref,data_type,t2.view_order,min_len,max_len,t2.context,"
		+ "t3.content from sys_rpt_parameter t2 " + 
		"left join sys_rpt_param_event t3 on (t2.para_id=t3.para_id and t2.rpt_id=t3.rpt_id)" +
				" where t2.rpt_id in('9999999','8888888','7777777') "
		+ " order by view_order";
	//根据报表id更新缓存的sql
	private String udpCacheSql	= "select t.rpt_id,t2.para_id,rpt_name,para_chname,"
		+ "para_name,para_defvalue, t2.parent_id,is_line,"
		+ "convert_sql,func_name,event_name,para_type,is_multiple,"
		+ "is_require,static_value,para_ref,data_type,t2.view_order,min_len,max_len, t2.context," +
				"t3.content from sys_report t left join sys_rpt_parameter t2 on (t.rpt_id=t2.rpt_id)" +
				"left join sys_rpt_param_event t3 on (t2.rpt_id=t3.rpt_id and t2.para_id=t3.para_id)" +
				"where t.type!='1'  and t.rpt_id=?";
	//显示列数
	private int cols	= 0;	
	/**
	 * Lists only reports whose url_address starts with neither prompt page: 25 and 33 are the
	 * lengths of "/screen/report/prompt.jsp" and "/screen/report/analysisprompt.jsp". getReportUrl
	 * reads the RPT_ID and URL_ADDRESS keys of its rows.
	 */
	private String urlSql = "select rpt_id,url_address from sys_report where (substr(url_address,0,25)!='/screen/report/prompt.jsp')   and" +
			" (substr(url_address,0,33)!='/screen/report/analysisprompt.jsp')";
		
	static {
		map.put("0", "hidden");
		map.put("1", "text");
		map.put("2", "checkbox");
		map.put("3", "radio");
		map.put("4", "button");
		map.put("5", "select");
		map.put("6", "textarea");
		map.put("7", "submit");
	}
	/**
	 * 初始化缓存中的查询参数：
	 * 1.读取所有报表的参数设置，包括通用参数 9999999、特殊参数 8888888、分析表参数 7777777
	 * 2.读取报表url地址
	 * 3.将参数复制到报表缓存中
	 */
	public void init(){
		log.debug("报表缓存管理|初始化缓存开始");
		// tempRpt is reset but tempName is not, and allReportName becomes the same table as
		// tempName, so names added later by updatePromptMsg show through allReportName.
		tempRpt = new Hashtable();
		getJdbcTemplate().query(promptSql,new ReportRowCallbackHandler());
		//初始化url地址映射关系，以备更新url的时候使用
		rptUrl = getJdbcTemplate().queryForList(this.urlSql);
		// Each ReportParameter is cloned so allReport never shares parameter objects with tempRpt;
		// the nested "brother" table is shared as is. allReport is not cleared, so a report
		// missing from this load keeps its old entry.
		Iterator it = tempRpt.keySet().iterator();
		
		while(it.hasNext()){
			Object rptid = it.next();
			Hashtable params = (Hashtable)tempRpt.get(rptid);
			Hashtable tmp = new Hashtable();
			Iterator paraIt = params.keySet().iterator();
			while(paraIt.hasNext()){
				Object paraid = paraIt.next(); 
				if(params.get(paraid)==null){
					continue;
				}else if(params.get(paraid) instanceof Hashtable){
					tmp.put(paraid,params.get(paraid));
					continue;
				}
				ReportParameter rpt = ((ReportParameter)params.get(paraid)).reportClone();
				tmp.put(paraid, rpt);
			}
			allReport.put(rptid, tmp);
		}
		this.allReportName = tempName;
		log.debug("报表缓存管理|初始化缓存完成!");
	}
	
	/**
	 * 重新读取指定报表的参数并更新缓存
	 * @param rptid
	 */
	public void updatePromptMsg(String rptid){
		log.debug("报表缓存管理|更新缓存:传入参数:"+rptid);
		// processRow merges into an existing container, so stale staged parameters are dropped
		// first to make the report rebuild from scratch.
		if(tempRpt.containsKey(rptid)) {//有曾经的临时缓存，就删除，保证最新值被使用
			tempRpt.remove(rptid);
			tempName.remove(rptid);
		}
		String sql = this.getUdpCacheSql();
		getJdbcTemplate().query(sql,new Object[]{rptid},new ReportRowCallbackHandler());
		
		// No rows for this id leaves allReport and the URL list unchanged.
		if(tempRpt.get(rptid)==null){//如果没有查到报表，则直接返回，不进行处理
			return ;
		}
		rptUrl = getJdbcTemplate().queryForList(this.urlSql);
		Hashtable params = (Hashtable)tempRpt.get(rptid);
		Hashtable tmp = new Hashtable();
		Iterator paraIt = params.keySet().iterator();
		while(paraIt.hasNext()){
			Object paraid = paraIt.next(); 
			if(params.get(paraid)==null){
				continue;
			}else if(params.get(paraid) instanceof Hashtable){
				tmp.put(paraid,params.get(paraid));
				continue;
			}
			ReportParameter rpt = ((ReportParameter)params.get(paraid)).reportClone();
			tmp.put(paraid, rpt);
		}
		// A report whose join returned only its name row has an empty container, so it is removed
		// and getPromptMsg falls back to its URL.
		if(tmp.size()<1){//如果是传入一个空的对象，需要将allReport删除为空对象
			this.allReport.remove(rptid);
		}else{
			this.allReport.put(rptid, tmp);
		}
		log.info("报表缓存管理|更新缓存成功");
	}
	/**
	 * 生成报表查询界面，报表未缓存时返回报表的url地址
	 * @param rptid
	 * @return
	 */
	//报表重复参数
	//9999999 通用参数
	//8888888 特殊参数
	//7777777 分析表独有的参数
	public String getPromptMsg(String rptid) {
		log.info("报表缓存管理|获取报表开始，传入参数"+rptid);
		List    list     = new ArrayList();
		// Uncached reports return the URL from the list, or null if the id is not in it.
		if(allReport.get(rptid)==null){
			return getReportUrl(rptid);
		}
		this.trans  = getTrans();
		//以下在缓存的副本上转换、连接与合并，缓存本身不变
		Hashtable tmpm = copyOf((Hashtable)allReport.get(rptid));//本报表属性
		Hashtable repeat = copyOf((Hashtable)allReport.get("8888888"));//获取参数
		Hashtable common = copyOf((Hashtable)allReport.get("9999999"));//获取通用参数
		Hashtable brother = (Hashtable)tmpm.get("brother");//本报表的兄弟外键
		// If either shared set is missing, both are replaced by empty tables, so neither
		// contributes parameters.
		if(repeat ==null || common==null){
			repeat = new Hashtable();
			common = new Hashtable();
		}
		
		Hashtable rebrother = (Hashtable)repeat.get("brother");//重复参数的兄弟外键	
		//1.查询出公共的兄弟关系，将所有的报表操作控件进行连接
		if(common.get("brother")!=null){
			Hashtable combrother = (Hashtable)common.get("brother");//通用参数的兄弟外键	
			this.makeActiveTolink(combrother,common);
		}

		//2.连接本报表和重复参数的兄弟控件
		makeActiveTolink(brother,tmpm);
		makeActiveTolink(rebrother,repeat);
		//移出所有的兄弟结构
		tmpm.remove("brother");
		common.remove("brother");
		//合并通用参数
		tmpm.putAll(common);
		//开始截取参数列表
		Object[] obj = tmpm.keySet().toArray();//保存所有的参数pk
		ObjectCompare cmt = new ObjectCompare(tmpm);
		Arrays.sort(obj,cmt);
		for (int i = 0; i < obj.length; i++) {
			ReportParameter rp = (ReportParameter) tmpm.get(obj[i]);
			// Parameters with raw HTML are only variable-translated and skip reference handling.
			if (rp.getHtmlContent()!=null) {//如果html代码不为null，则对html代码进行转换，添加到html中
				rp.setHtmlContent(trans.transVariable(rp.getHtmlContent()));
				list.add(rp);
				continue;
			}
			//对设置值的参数进行转换
			if(rp.getParaValue()!=null){ 
				rp.setParaValue(trans.transVariable(rp.getParaValue()));
			}
			String ref = rp.getParamRef();//第一步判断参数是否为引用参数，进行重复使用参数
			
			Object tmpobj = ref == null ? null : repeat.get(ref);
			if ( rp.getParamRef()!=null && !rp.getParamRef().equals("") ) {
				String name = rp.getParaName();//重新定义NAME
				String chName = rp.getParaChName();//中文名称
				// The template from the 8888888 set is cloned so several references do not share
				// one object; only the referring parameter's name and Chinese name are kept.
				rp = ((ReportParameter)tmpobj).reportClone();
				rp.setParaValue(trans.transVariable(rp.getParaValue()));//重新转换默认值
				rp.setParaChName(chName);
				String oldName = rp.getParaName();
				// Names have the form built by processRow, so splitting on quotes gives the bare
				// name: name="area" id="area" gives area.
				oldName = oldName.split("\"")[1];//获取原始的NAME
				List broth = rp.getBrother();
				if(broth.size()>0){
					name = name.split("\"")[1];//截取控件名称
					//初始化父控件
					if(rp.getParaType().indexOf("select")!=-1){
						rp.setParaName("name=\""+name+"\" id=\""+name+"\"");
					}else{
						rp.setParaName("name=\""+name+"_name\" id=\""+name+"_name\"");
					}
					for(int j=0;j<broth.size();j++){	//开始处理兄弟控件
						ReportParameter bro = (ReportParameter)broth.get(j);
						// Event scripts of a child have the template's base name replaced by the
						// new one. For example oldName org_name becomes org, and every match of
						// org, read as a regex, becomes area. Children without events take the new
						// name directly.
						if(!bro.getEvents().isEmpty()){//处理兄弟的事件，是一整套的变化过程
							Iterator events = bro.getEvents().keySet().iterator();
							while(events.hasNext()){//记录去掉_name以后的名称
								Object eventName = events.next();
								String func = (String)bro.getEvents().get(eventName);
								oldName = oldName.replaceAll("_name", "");//去掉NAME
								func = func.replaceAll(oldName,name);
								bro.getEvents().put(eventName,func);
							}
						}else{//对子元素进行不同的事件处理
							bro.setParaName("name=\""+name+"\" id=\""+name+"\"");
							bro.setParaValue(trans.transVariable(bro.getParaValue()));
						}
					}
				}else{
					// With no children, the template keeps the referring parameter's full
					// formatted name.
					rp.setParaName(name);
				}
			}
			list.add(rp);
		}
		Map report = new HashMap();
		report.put("prompt", list);
		StringBuffer strb = new StringBuffer();
		// The result is the report name, a "|" and then the HTML; a missing name prints as null.
		strb.append(allReportName.get(rptid)+"|");
		getControl().setColNum(getColNumber());
		strb.append(getControl().getHTML(report));
		log.debug("报表缓存管理|获取报表成功!");
		return strb.toString();
	}
	
	//----------------------------------------------------------------//
	//-------------------分析表查询的代码-------------------------------//
	//----------------------------------------------------------------//	
	/**
	 * 分析表查询，特殊界面
	 * @param rptid
	 * @return
	 */
	public String getAnalysisPromptMsg(String rptid) {
		// Writes a pipe-separated entry with the report id and name to the system log.
		dbLog.info("3||"+rptid+"|"+allReportName.get(rptid)+"|报表查询");
		log.debug("报表缓存管理|获取报表开始，传入参数"+rptid);
		List    list     = new ArrayList();
		Map report = new HashMap();
		// Merges the 7777777 set and drops the brother table without linking children, translating
		// variables or resolving references.
		Hashtable tmpm = copyOf((Hashtable)allReport.get(rptid));//本报表属性（副本）
		Hashtable repeat = (Hashtable)allReport.get("7777777");//获取分析表独有参数
		tmpm.putAll(repeat);
		tmpm.remove("brother");
		//开始截取参数列表
		Object[] obj = tmpm.keySet().toArray();//保存所有的参数pk
		ObjectCompare cmt = new ObjectCompare(tmpm);
		Arrays.sort(obj,cmt);
		for (int i = 0; i < obj.length; i++) {
			ReportParameter rp = (ReportParameter) tmpm.get(obj[i]);
			list.add(rp);
		}
		report.put("prompt", list);
		StringBuffer strb = new StringBuffer();
		strb.append(this.allReportName.get(rptid)+"|");
		getControl().setColNum(getColNumber());
		strb.append(getControl().getHTML(report));
		log.info("报表缓存管理|获取报表成功!");
		return strb.toString();
	}
	
/******************jdbctemplate回调，将查询结果整理成报表参数**************************************************/	
	private class ReportRowCallbackHandler implements RowCallbackHandler{
		public void processRow(ResultSet rs) throws SQLException {
			// Called once per result row. Each row yields one ReportParameter, and all rows of a
			// report share one container in tempRpt.
			Hashtable counter = null;	
			Hashtable activeBro = new Hashtable();
			String rptid = rs.getString("rpt_id");
			if(!tempRpt.containsKey(rptid)){//建立一个新的容器
				counter = new Hashtable();
				tempRpt.put(rptid,counter);
			}else{//从已有容器中获取一个容器
				counter = (Hashtable)tempRpt.get(rptid);
				// From the second row of a report on, the container always has a "brother" entry,
				// even if it is empty.
				if(counter.get("brother")!=null){//沿用已有的兄弟列表
					activeBro = (Hashtable)counter.get("brother");
				}
				counter.put("brother",activeBro);
				tempRpt.put(rptid,counter);
			}
			String pk   = rs.getString("para_id");	
			String rptName = rs.getString("rpt_name");
			String paraChName = rs.getString("para_chname");
			paraChName = StringUtil.trimString(paraChName);
			String paraName = rs.getString("para_name");
			String paraValue = rs.getString("para_defvalue");
			paraValue = StringUtil.trimString(paraValue);
			String funcName = rs.getString("func_name");
			String eventName = rs.getString("event_name");
			
			String paraType = rs.getString("para_type");
			paraType = (String) map.get(paraType);
			String multiple = rs.getString("is_multiple");
			String require = rs.getString("is_require");
			String parent = rs.getString("parent_id");
			String dataType = rs.getString("data_type");
			String isLine = rs.getString("is_line");
			String convertSql = rs.getString("convert_sql");
			
			String rel = rs.getString("para_ref");
			rel = StringUtil.trimString(rel);
			String viewOrder = rs.getString("view_order");
			String minLimit = rs.getString("min_len");
			String maxLimit = rs.getString("max_len");
			String html = rs.getString("context");
			String js = rs.getString("content");
			String staticValue = StringUtil.trimString(rs.getString("static_value"));
			
			boolean line = false;
			if (isLine != null && isLine.equals("1")) {
				line = true;
			}

			ReportParameter report = new ReportParameter();
			report.setParaChName(paraChName);
			// Values become HTML attribute text, e.g. para_type "5" becomes type="select"; a null
			// gives an empty string.
			paraType = paraType == null ? "" : "type=\"" + paraType + "\"";
			report.setParaType(paraType);
			if(eventName!=null){
				// The event script comes from the event table's content, falling back to func_name
				// when content is null.
				js = js == null ? funcName : js;
				report.getEvents().put(eventName, js);
			}
			
			paraName = paraName == null ? "" : "name=\"" + paraName + "\" id=\""+paraName+"\"";
			
			report.setParaName(paraName);
			report.setParaValue(paraValue);
			dataType = dataType == null ? "" : "datatype=\"" + dataType + "\"";
			report.setDataType(dataType);
			report.setConvertSql(convertSql);
			report.setLine(line);
			report.setHtmlContent(html);
			report.setViewOrder(StringUtil.trimString(viewOrder));
			minLimit = minLimit == null ? "" : "length1=\"" + minLimit + "\"";
			maxLimit = maxLimit == null ? "" : "length2=\"" + maxLimit + "\"";
			report.setMinLimit(minLimit);
			report.setMaxLimit(maxLimit);
			if(staticValue != null){
				// Entries are separated by $ and written as use@display, so "1@Yes$0@No" gives the
				// options (1,Yes) and (0,No). An entry without @ uses the same text for both.
				String[] valEnum = staticValue.split("\\$");
				for(int i=0;i<valEnum.length;i++){
					String values[] = valEnum[i].split("@");
					ReportValue rptVal = new ReportValue();
					if(values.length>1){
						rptVal.setDisplayValue(values[1]);
						rptVal.setUseValue(values[0]);
					}else{
						rptVal.setDisplayValue(values[0]);
						rptVal.setUseValue(values[0]);
					}
					report.getParaList().add(rptVal);
				}
			}else{
				// This runs after setParaType because getValues checks for "select" in the type.
				getValues(report);
			}
			if(multiple!=null && multiple.equals("1") ){
				multiple = "multiple=\"true\"";
			}else{
				multiple = "";
			}
			report.setMultiple(multiple);
			// Any non-null is_require value marks the field required and prefixes its label with
			// *.
			if(require!=null){
				require = " require=\"true\"";
				report.setParaChName("*"+report.getParaChName());
			}else{
				require="";
			}
			report.setRequire(require);
			report.setParamRef(rel);//设置参数引用
			if(parent!=null){
				// Records the child-to-parent link that makeActiveTolink resolves later.
				activeBro.put(pk, parent);//向兄弟列表中插入一个下级的兄弟报表参数
				counter.put("brother",activeBro);
			}
			// A null pk is the left join's empty row for a report without parameters. Repeated
			// para_ids, one row per event, merge their events into the first parameter, and the
			// other fields from later rows are dropped.
			if(pk==null){//没有参数的报表（左连接的空行）只记录报表名称
			}else if(counter.containsKey(pk)){//如果已经包含此参数，进行合并事件
				ReportParameter rptp = (ReportParameter)counter.get(pk);
				rptp.getEvents().putAll(report.getEvents());
			}else{
				counter.put(pk,report);
			}
			// The name comes from the first row of the report that carries a non-null rpt_name.
			if(!tempName.containsKey(rptid)){//反正不知道哪个关联的有名称
				if(rptName!=null){
					rptname = rptName == null ? rptname : rptName;
					tempName.put(rptid,rptname);
				}
			}		
		}
	}
	/**
	 * 根据convert_sql设置参数的值或下拉框选项
	 * @param report
	 */
	private void getValues(ReportParameter report) {
		// Has three cases. Without convert_sql, the value becomes a value attribute. For
		// non-select types the SQL text is added as a condition attribute. For selects the SQL is
		// run with one option per row: column 1 is the used value, and column 2, or column 1 if
		// there is only one, is shown.
		String strSql = report.getConvertSql();
		if(strSql==null || strSql.trim().equals("")){
			report.setParaValue(" value=\"" + (report.getParaValue()==null?"":report.getParaValue()) + "\" ");
			return;
		}else if(report.getParaType().indexOf("select")==-1){
			report.setParaValue(" value=\"" + (report.getParaValue()==null?"":report.getParaValue()) + "\" "+"condition=\"" + strSql + "\"");
			return;
		}
		List list = getJdbcTemplate().query(strSql, new RowMapper(){//在这里进行初始化下拉框
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				ReportValue values = new ReportValue();
				if(rs.getMetaData().getColumnCount()>1){
					values.setUseValue(StringUtil.trimString(rs.getString(1)));
					values.setDisplayValue(rs.getString(2));
				}else{
					values.setUseValue(StringUtil.trimString(rs.getString(1)));
					values.setDisplayValue(rs.getString(1));
				}
				return values;
			}});
		report.setParaList(list);
	}

	/**
	 * 复制一个报表的参数表：参数逐个克隆，兄弟外键表共用（只读）
	 */
	private Hashtable copyOf(Hashtable src){
		// Null passes through so callers can test for a missing report set.
		if(src==null){
			return null;
		}
		Hashtable tmp = new Hashtable();
		Iterator it = src.keySet().iterator();
		while(it.hasNext()){
			Object paraid = it.next();
			Object obj = src.get(paraid);
			tmp.put(paraid, obj instanceof ReportParameter ? ((ReportParameter)obj).reportClone() : obj);
		}
		return tmp;
	}

	public HTMLControlBase getControl() {
		// Defaults to NormalControl when none was injected.
		if(control==null){
			control = new NormalControl();
		}
		return control;
	}
	public void setControl(HTMLControlBase control) {
		this.control = control;
	}
	
	
	
	/***创建Object集合比较，按照VIEW_ORDER比较**************************************/
	private class ObjectCompare implements Comparator{
		//保存对应的数据源
		private Hashtable tempmap;
		public ObjectCompare(Hashtable map) {
			this.tempmap = map;
		}
		
		/**
		 * Compares by view_order as integers, so "9" sorts before "10". Missing entries count as
		 * equal, a blank order returns -1, and a non-numeric order throws NumberFormatException.
		 */
		public int compare(Object obj1,Object obj2){
			if(tempmap.get(obj1)==null || tempmap.get(obj2)==null){
				return 0;
			}
			String order1 = ((ReportParameter)tempmap.get(obj1)).getViewOrder();
			String order2 = ((ReportParameter)tempmap.get(obj2)).getViewOrder();
			if(order1==null || order2==null || order1.equals("") || order2.equals("")){
				return -1;
			}
			int p1 = Integer.parseInt(order1);
			int p2 = Integer.parseInt(order2);
			if(p1<p2){
				return -1;
			}else if(p1==p2){
				return 0;
			}
			return 1;
		}
	
	}

	public TransVariable getTrans() {
		if(trans==null){
			trans = new DefaultTransVariable();
		}
		return trans;
	}

	public void setTrans(TransVariable trans) {
		this.trans = trans;
	}
	
	private String getReportUrl(String rptid){
		String url = null;
		// Linear scan comparing ids as text; returns null when no row matches.
		for(int i=0;i<rptUrl.size();i++){
		    Map row = (Map)rptUrl.get(i);
		    if(String.valueOf(row.get("RPT_ID")).equals(rptid)){
		    	url = String.valueOf(row.get("URL_ADDRESS"));
		    	break;
		    }
		}	
		return url;
	}

	/**
	 * make active object corresponding to link
	 * @param src
	 * @param all
	 */
	private void makeActiveTolink(Hashtable src,Hashtable all){
		// src maps child id to parent id. Each child present in all is appended to its parent's
		// list and removed from all so it is not rendered on its own; the parent must be in all.
		if(src==null){
			return ;
		}
		Iterator it = src.keySet().iterator();
		while(it.hasNext()){
			Object childId = it.next();
			if( all.containsKey(childId) ){//主动能够找到静态外键关联
				Object parentId = src.get(childId);
				((ReportParameter)all.get(parentId)).appendReportParameter((ReportParameter)all.get(childId));
				all.remove(childId);
			}
		}
	}

	private int getColNumber(){

		// Zero means unset, giving two columns.
		if(cols != 0){
			return this.cols;
		}
		return 2;
	}
	public void setCols(int cols){
		this.cols = cols;
	}

	public String getUrlSql() {
		return urlSql;
	}

	public void setUrlSql(String urlSql) {
		this.urlSql = urlSql;
	}

	public String getPromptSql() {
		return promptSql;
	}

	public void setPromptSql(String promptSql) {
		this.promptSql = promptSql;
	}

	public String getUdpCacheSql() {
		return udpCacheSql;
	}

	public void setUdpCacheSql(String udpCacheSql) {
		this.udpCacheSql = udpCacheSql;
	}
	
}
