/*
 * Spring bean that serves the configuration screens of a job scheduler. It lists and saves rows of
 * job_define, job_depend, job_parameter and job_schedule, reads job_history, and checks cron
 * expressions. afterPropertiesSet must run first: it builds the JdbcTemplate and loads the column
 * metadata in DBInfo that saveMap2Table uses to decide which map keys are real columns. Most saves
 * copy the caller's map, stamp a modify time and pass it to saveMap2Table, which runs insert,
 * update or delete according to the "$action" key. Immediate runs, stops and reruns all work the
 * same way: they insert a temporary job_schedule row with an every-second trigger and a validity
 * window around the current time.
 */
package com.solvodor.job.util;

import com.solvodor.job.Scheduler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

public class ConfigHelper implements InitializingBean {
	/**
	 * Log entries use a pipe-separated "2|screen|action" text and go to the logger named
	 * "systemlog".
	 */
	private Log dbLog = LogFactory.getLog("systemlog");

	public DataSource dataSource;
	/**
	 * Null until afterPropertiesSet runs, so every query and save needs the bean to be initialised
	 * first.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Maps a lower-case table name to a map of column name to a descriptor holding name, label,
	 * type, size and table. Its values are JSONObjects when loaded from the embedded literal and
	 * HashMaps when loaded from JDBC metadata.
	 */
	private Map DBInfo = new HashMap();

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void afterPropertiesSet() throws Exception {
		// The template must exist before initTablesInfo, because its metadata fallback opens a
		// connection through jdbcTemplate.getDataSource().
		jdbcTemplate = new JdbcTemplate(dataSource);
		initTablesInfo();
	}

	public List listJobDefine(Map m) {
		// Joins job_parameter twice to add display names for the result flag (category key_flag)
		// and the job type (category job_type). Left joins keep definitions that have no matching
		// parameter, with null names. The CASE turns the job_error_resp codes W, E and F into
		// labels.
		return queryForList(
				"select d.*,"
						+ "p.para_name as job_result_flag_name,"
						+ "t.para_name as job_type_name, "
						+ "case when d.job_error_resp='W' then '日间处理' "
						+ "     when d.job_error_resp='E' then '及时处理' "
						+ "     when d.job_error_resp='F' then '立即处理' "
						+ "     else                           '未知代码' end as job_error_resp_name "
						+ "from job_define d "
						+ "left join job_parameter p on p.para_id=d.job_result_flag and p.para_category='key_flag' "
						+ "left join job_parameter t on t.para_id=d.job_type and t.para_category='job_type' "
						+ "order by d.job_name");
	}

	public List listJobType(Map m) {
		return queryForList("select distinct job_type from job_define order by job_type");
	}

	public List listJobResultFlag(Map m) {
		return queryForList("select distinct job_result_flag from job_define");
	}

	public boolean saveJobDefine(Map data) throws Exception {
		// 处理数据
		Map d = new HashMap();
		// The copy lets the timestamp and generated id be added without changing the caller's map.
		d.putAll(data);
		// Stamps the current time from JobHelper.getNowDate with any space replaced by 'T', giving
		// a single date'T'time token.
		d.put("job_last_modify", JobHelper.getNowDate().replace(' ', 'T'));
		// A blank id gets a fresh unique id, but the caller still has to send "$action"; "update"
		// with a freshly generated id matches no row, so the save returns false.
		if (StringUtils.isBlank((String) d.get("job_id"))) {
			d.put("job_id", JobHelper.getUniqueId());
		}

		dbLog.info("2|作业定义|保存作业：" + data.toString());

		// 保存数据
		return saveMap2Table("job_define", "job_id", d);
	}

	public List listJobDepend(Map m) {
		List rst;
		String job_id = (String) m.get("job_id");
		// With no job_id, the dependencies of every job are returned.
		if (StringUtils.isNotBlank(job_id)) {
			rst = queryForList("select * from job_depend where job_id=?",
					new Object[] { job_id });
		} else {
			rst = queryForList("select * from job_depend");
		}
		return rst;
	}

	/**
	 * Replaces the whole dependency set of one job: every existing row for job_id is deleted
	 * first, then one row is inserted per comma-separated id. For example, depend "a,b" leaves
	 * exactly two rows sharing one timestamp.
	 */
	public boolean saveJobDepend(Map m) {
		String job_id = (String) m.get("job_id");
		String depend = (String) m.get("depend");
		// 清除原依赖关系
		jdbcTemplate.update("delete from job_depend where job_id=?",
				new Object[] { job_id });
		// A blank depend string simply leaves the job with no dependencies after the delete.
		if (StringUtils.isBlank(depend)) {
			return true;
		}

		// 保存数据
		String[] d = depend.split(",");
		String depend_last_modify = JobHelper.getNowDate().replace(' ', 'T');
		for (int i = 0; i < d.length; i++) {
			jdbcTemplate
					.update("insert into job_depend(job_id,depend_key_flag_id,depend_last_modify) values(?,?,?)",
							new Object[] { job_id, d[i], depend_last_modify });
		}

		dbLog.info("2|作业定义|保存依赖：" + m.toString());

		return true;
	}

	public List listJobParameter(Map m) {
		// 查询数据
		List rst;
		String para_category = (String) m.get("para_category");
		if (StringUtils.isNotBlank(para_category)) {
			rst = queryForList(
					"select * from job_parameter where para_category=? order by para_id",
					new Object[] { para_category });
		} else {
			rst = queryForList("select * from job_parameter order by para_id");
		}

		// 处理加密数据
		for (int i = 0; i < rst.size(); i++) {
			Map p = (Map) rst.get(i);
			if ("E".equals(p.get("para_type"))) {
				p.put("para_value", "******");
			}
		}

		return rst;
	}

	/**
	 * The key is the pair para_category plus para_id. For type "E", the plaintext comes in
	 * "$para_value" and is encrypted before it is stored.
	 */
	public boolean saveJobParameter(Map data) throws Exception {
		// 处理数据
		Map d = new HashMap();
		d.putAll(data);
		d.put("para_last_modify", JobHelper.getNowDate().replace(' ', 'T'));

		try {
			// 处理加密数据
			if ("E".equals(d.get("para_type"))) {
				try {
					// The mask comes back unchanged when the user did not edit the secret.
					// Removing para_value means an update leaves the stored ciphertext as it is,
					// because saveMap2Table only sets keys present in the map.
					if ("******".equals(d.get("$para_value"))) {
						d.remove("para_value");
					} else if (d.get("$para_value") != null) {
						// DESHelper.encrypt gets para_id as its second argument, so a para_id is
						// required here, or the toString call throws. If $para_value is absent,
						// any para_value already in the map is saved as given.
						d.put("para_value", DESHelper.encrypt(
								d.get("$para_value").toString(), d
										.get("para_id").toString()));
					}
				} catch (Exception e) {
					// para_value is removed before the failure is rethrown, and the outer catch
					// rewraps it.
					d.remove("para_value");
					throw e;
				}

				dbLog.info("2|作业参数|保存参数："
						+ d.get("para_id").toString());
			} else {
				dbLog.info("2|作业参数|保存参数："
						+ d.get("para_id").toString());
			}

			// 保存数据
			return saveMap2Table("job_parameter",
					"para_category,para_id", d);
		} catch (Exception e) {
			// Every failure is rethrown as a plain Exception that keeps only the message. Messages
			// containing "Duplicate" or "unique" get a user-facing prefix telling the user the
			// parameter id already exists, joined to the driver text by "|".
			String err = e.getMessage();
			if (err != null
					&& (err.indexOf("Duplicate") >= 0 || err.indexOf("unique") >= 0)) {
				err = "参数ID已存在，请修改!|" + err;
			}
			throw new Exception(err);
		}
	}

	public List listJobSchedule(Map para) {
		return queryForList("select a.*,b.*, "
				+ "case when a.task_state='I' then '空闲'"
				+ "      when a.task_state='W' then '等待'"
				+ "      when a.task_state='Q' then '排队'"
				+ "      when a.task_state='R' then '运行'"
				+ "      when a.task_state='T' then '超时'"
				+ "      else                       '未知' end as task_state_name, "
				+ "case when a.task_category='N' then '普通'"
				+ "      when a.task_category='T' then '临时'"
				+ "      else                       '未知' end as task_category_name "
				+ "from job_schedule a "
				+ "left join job_define b on a.job_id=b.job_id "
				+ "order by a.task_name");
	}

	public boolean saveJobSchedule(Map data) throws Exception {
		// 处理数据
		Map d = new HashMap();
		d.putAll(data);
		d.put("task_last_modify", JobHelper.getNowDate().replace(' ', 'T'));
		// A blank task_id marks a new task, so it gets a generated id and starts in
		// Scheduler.TS_IDLE.
		if (StringUtils.isBlank((String) d.get("task_id"))) {
			d.put("task_id", JobHelper.getUniqueId());
			d.put("task_state", Scheduler.TS_IDLE);
		}
		// "$irun"="true" turns the save into a one-off run. It always inserts a new row with a
		// fresh id, even when task_id was given, and the new row is temporary (category "T") with
		// the Quartz every-second trigger.
		if ("true".equals(d.get("$irun"))) {
			d.put("$action", "add");
			d.put("task_id", JobHelper.getUniqueId());
			d.put("task_state", Scheduler.TS_IDLE);
			d.put("task_category", "T");
			d.put("task_trigger", "* * * * * ?");
			// The literal zeros in the pattern pin the time to midnight. A call at any time on day
			// D gives start D-1 00:00:00.000 and end D+1 00:00:00.000; the 24*60*60*1000 =
			// 86,400,000 ms offset fits in an int.
			d.put("start_time", new SimpleDateFormat(
					"yyyy-MM-dd 00:00:00.000").format(new java.util.Date(
					System.currentTimeMillis() - 24 * 60 * 60 * 1000)));
			d.put("end_time", new SimpleDateFormat("yyyy-MM-dd 00:00:00.000")
					.format(new java.util.Date(System.currentTimeMillis() + 24
							* 60 * 60 * 1000)));
		}

		dbLog.info("2|任务定义|保存任务：" + d.toString());

		// 保存数据
		return saveMap2Table("job_schedule", "task_id", d);
	}

	/**
	 * Returns true only if the expression parses and has a fire time after now. It returns false
	 * when it parses but never fires again, such as a year already past. Any parse exception is
	 * rethrown with an error prefix and the Quartz message.
	 */
	public boolean checkCronExpr(Map data) throws Exception {
		String cronExpr = (String) data.get("cronExpr");
		try {
			CronExpression cronExpression = new CronExpression(cronExpr);
			if (cronExpression.getNextValidTimeAfter(new Date()) != null)
				return true;
			return false;
		} catch (Exception e) {
			throw new Exception("表达式错误:" + e.getMessage());
		}
	}

	public List listJobHistory(Map para) {
		// Task ids starting with '@' are shown as the task name. History rows with no matching
		// job_schedule row get the temporary-task label, and their job_define columns are null
		// because that join goes through the schedule. Rows are ordered newest first.
		return queryForList("select h.*,d.*,s.*,"
				+ "case when substr(h.task_id,1,1)='@' then h.task_id "
				+ "     when s.task_name is null then '临时任务' "
				+ "     else s.task_name end as task_name,"
				+ "case when h.result_state='S' then '成功'"
				+ "      when h.result_state='F' then '完成'"
				+ "      when h.result_state='A' then '失败'"
				+ "      when h.result_state='R' then '运行'"
				+ "      else                         '未知' end as result_state_name, "
				+ "case when d.job_error_resp='W' then '日间处理' "
				+ "     when d.job_error_resp='E' then '及时处理' "
				+ "     when d.job_error_resp='F' then '立即处理' "
				+ "     else                           '未知代码' end as job_error_resp_name "
				+ "from job_history h "
				+ "left join job_schedule s on s.task_id=h.task_id "
				+ "left join job_define   d on d.job_id=s.job_id "
				+ "order by h.run_start_time desc");
	}

	/**
	 * Requests a stop by inserting a temporary job_schedule row whose id is the target id with "-"
	 * in front. For example, "abc" becomes "-abc", and a missing task_id becomes "-null". The
	 * other keys of data are copied into the row as well, provided they are known columns.
	 */
	public boolean stopRun(Map data) throws Exception {
		// 处理数据
		Map d = new HashMap();
		d.putAll(data);
		d.put("task_last_modify", JobHelper.getNowDate().replace(' ', 'T'));
		d.put("$action", "add");
		d.put("task_id", "-" + (String) data.get("task_id"));// 减号终止作业
		d.put("task_name", "终止作业");
		d.put("task_state", Scheduler.TS_IDLE);
		d.put("task_category", "T");
		d.put("task_trigger", "* * * * * ?");
		// The same midnight-to-midnight window as in saveJobSchedule's immediate run is used.
		d.put("start_time", new SimpleDateFormat("yyyy-MM-dd 00:00:00.000")
				.format(new java.util.Date(System.currentTimeMillis() - 24 * 60
						* 60 * 1000)));
		d.put("end_time", new SimpleDateFormat("yyyy-MM-dd 00:00:00.000")
				.format(new java.util.Date(System.currentTimeMillis() + 24 * 60
						* 60 * 1000)));

		dbLog.info("2|任务定义|终止作业：" + d.toString());

		// 保存数据
		return saveMap2Table("job_schedule", "task_id", d);
	}

	/**
	 * Queues a one-off rerun by copying a job_define row into job_schedule with a single insert
	 * ... select. etl_dd and job_id are required; task_id names the job_define row to copy.
	 */
	public boolean rerunJob(Map data) throws Exception {
		String etl_dd = (String) data.get("etl_dd");
		String job_id = (String) data.get("job_id");
		String job_name = (String) data.get("job_name");
		String task_id = (String) data.get("task_id");

		if (StringUtils.isBlank(etl_dd) || StringUtils.isBlank(job_id)) {
			throw new Exception("参数不足(etl_dd&job_name)！");
		}
		if (StringUtils.isBlank(task_id)) {
			// With no task_id, the job_define row with this fixed id is the one copied.
			task_id = "12037EB571E616CBEF57FAD6636";// 【重跑作业】标识
		}

		// Unlike the midnight window used elsewhere, this window is the exact current time minus
		// and plus 24 hours.
		String time_s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.format(new java.util.Date(System.currentTimeMillis() - 24 * 60
						* 60 * 1000));
		String time_e = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
				.format(new java.util.Date(System.currentTimeMillis() + 24 * 60
						* 60 * 1000));
		// The millisecond stamp (17 digits) makes each schedule id unique per millisecond, so two
		// calls within the same millisecond produce the same id.
		String time_i = new SimpleDateFormat("yyyyMMddHHmmssSSS")
				.format(new java.util.Date());
		String time_m = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
				.format(new java.util.Date());

		// 作业参数、任务名称和作业定义（task_id）以绑定参数传入
		String sql = "insert into job_schedule "
				+ "(job_id, job_para, task_id, task_name, task_trigger, task_timeout,"
				+ "start_time, end_time, task_state, task_category, task_last_modify) "
				+ "select d.job_id,?,'RUN_ERR_JOB_" + time_i
				+ "',?,'* * * * * ?',3600,"
				+ "'" + time_s + "','" + time_e + "','I','T','" + time_m + "' "
				+ "from job_define d where d.job_id=?";

		// The binds fill, in order, job_para (etl_dd, job_name set to the job_id, and job_desc set
		// to the job_name), task_name "RUN_"+job_id, and the job_define id to select.
		int r = jdbcTemplate.update(sql, new Object[] {
				"etl_dd=" + etl_dd + "&job_name=" + job_id + "&job_desc=" + job_name,
				"RUN_" + job_id, task_id });
		// Zero inserted rows means no job_define row matched the id, so the insert ... select had
		// nothing to copy.
		if (r == 0) {
			throw new Exception("单独执行作业定义错误(" + task_id + ")！");
		}
		return true;
	}

	/**
	 * Sets para_type to 'W' on the job_parameter row whose category is etl_dd and whose id is
	 * job_id. It fails when no such row exists.
	 */
	public boolean resetJobStatus(Map data) throws Exception {
		String etl_dd = (String) data.get("etl_dd");
		String job_id = (String) data.get("job_id");

		if (StringUtils.isBlank(etl_dd) || StringUtils.isBlank(job_id)) {
			throw new Exception("参数不足(etl_dd&job_name)！");
		}

		String time_m = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
				.format(new java.util.Date());

		String sql = "update job_parameter "
				+ "set para_type='W',para_last_modify=? "
				+ "where para_category=? and para_id=?";

		int r = jdbcTemplate.update(sql, new Object[] { time_m, etl_dd, job_id });
		if (r == 0) {
			throw new Exception("无此作业执行记录(" + etl_dd + ","+job_id + ")！");
		}
		return true;
	}

	// ----------------------------------------db------------------------------------------

	private boolean saveMap2Table(String tableName, String primaryKey,
			Map data) throws Exception {
		// 预处理-表字段列表，处理sql语句 add/update
		List fieldValueList = new ArrayList();
		// saveMap2Table builds its SQL from the map. Columns are the keys that do not start with
		// "$" and that DBInfo lists for the table, and values are added in the same loop so they
		// stay aligned with the names. Column order follows the map's key iteration order.
		String fieldNames = "";
		String fieldParam = "";
		String fieldNSets = "";
		Iterator fields = data.keySet().iterator();
		while (fields.hasNext()) {
			String name = (String) fields.next();
			// 跳过系统保留字段，以$开头
			if (name.startsWith("$") || getColumnInfo(tableName, name) == null) {
				continue;
			}
			fieldValueList.add(data.get(name));
			fieldNames += "," + name;
			fieldNSets += "," + name + "=?";
			fieldParam += ",?";
		}
		// Drops the leading comma. If no key is a known column, these strings are empty and
		// substring(1) throws, even for a delete.
		fieldNames = fieldNames.substring(1);
		fieldNSets = fieldNSets.substring(1);
		fieldParam = fieldParam.substring(1);

		// 预处理-主键参数，处理sql语句 delete/update
		String pkFieldParam = "";
		List pkfieldValueList = new ArrayList();
		// A composite key is given as comma-separated names, and its values are read straight from
		// data. The key column also appears in the SET list of an update, where it is set to its
		// current value.
		String[] pks = primaryKey.split(",");
		for (int i = 0; i < pks.length; i++) {
			pkfieldValueList.add(data.get(pks[i]));
			pkFieldParam += " and " + pks[i] + "=?";
		}
		// Strips the leading " and ". For example, "para_category,para_id" becomes
		// "para_category=? and para_id=?".
		pkFieldParam = pkFieldParam.substring(5);

		// 执行数据
		int r = 0;
		// Only "delete", "add" and "update" are accepted; any other value, including none, raises
		// an exception.
		String action = (String) data.get("$action");
		if ("delete".equals(action)) {
			r = jdbcTemplate.update(MessageFormat.format(
					"delete from {0} where {1}", tableName, pkFieldParam),
					pkfieldValueList.toArray());
		} else if ("add".equals(action)) {
			r = jdbcTemplate.update(MessageFormat.format(
					"insert into {0}({1}) values({2})", tableName, fieldNames,
					fieldParam), fieldValueList.toArray());
		} else if ("update".equals(action)) {
			// SET values come first and key values last, which matches the order of the ? marks in
			// "update ... set ... where ...".
			r = jdbcTemplate.update(
					MessageFormat.format("update {0} set {1} where {2}",
							tableName, fieldNSets, pkFieldParam), ArrayUtils
							.addAll(fieldValueList.toArray(),
									pkfieldValueList.toArray()));
		} else {
			throw new Exception("未指定具体操作!");
		}
		// An update or delete whose key matches no row returns false instead of throwing.
		if (r > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Normally DBInfo comes from the embedded literal describing six job tables. The JDBC metadata
	 * path runs only if parsing or copying that literal throws.
	 */
	private void initTablesInfo() throws SQLException {
		Connection conn = null;
		ResultSet rs = null;
		try {
			String jsonStr = "{'job_define':{'job_error_resp':{'name':'job_error_resp','label':'job_error_resp','table':'job_define','type':'varchar','size':'1'},"
					+ "'job_type':{'name':'job_type','label':'job_type','table':'job_define','type':'varchar','size':'32'},"
					+ "'job_name':{'name':'job_name','label':'job_name','table':'job_define','type':'varchar','size':'64'},"
					+ "'job_desc':{'name':'job_desc','label':'job_desc','table':'job_define','type':'varchar','size':'255'},"
					+ "'job_content':{'name':'job_content','label':'job_content','table':'job_define','type':'text','size':'65535'},"
					+ "'job_result_flag':{'name':'job_result_flag','label':'job_result_flag','table':'job_define','type':'varchar','size':'32'},"
					+ "'job_last_modify':{'name':'job_last_modify','label':'job_last_modify','table':'job_define','type':'varchar','size':'23'},"
					+ "'job_id':{'name':'job_id','label':'job_id','table':'job_define','type':'varchar','size':'32'}},"
					+ "'job_history':{'register_time':{'name':'register_time','label':'register_time','table':'job_history','type':'varchar','size':'23'},"
					+ "'result_state':{'name':'result_state','label':'result_state','table':'job_history','type':'varchar','size':'1'},"
					+ "'task_id':{'name':'task_id','label':'task_id','table':'job_history','type':'varchar','size':'64'},"
					+ "'result_flag':{'name':'result_flag','label':'result_flag','table':'job_history','type':'varchar','size':'255'},"
					+ "'run_start_time':{'name':'run_start_time','label':'run_start_time','table':'job_history','type':'varchar','size':'23'},"
					+ "'run_used_time':{'name':'run_used_time','label':'run_used_time','table':'job_history','type':'varchar','size':'10'}},"
					+ "'job_depend':{'depend_last_modify':{'name':'depend_last_modify','label':'depend_last_modify','table':'job_depend','type':'varchar','size':'23'},"
					+ "'depend_key_flag_id':{'name':'depend_key_flag_id','label':'depend_key_flag_id','table':'job_depend','type':'varchar','size':'32'},"
					+ "'job_id':{'name':'job_id','label':'job_id','table':'job_depend','type':'varchar','size':'32'}},"
					+ "'job_parameter':{'para_desc':{'name':'para_desc','label':'para_desc','table':'job_parameter','type':'varchar','size':'255'},"
					+ "'para_type':{'name':'para_type','label':'para_type','table':'job_parameter','type':'varchar','size':'1'},"
					+ "'para_id':{'name':'para_id','label':'para_id','table':'job_parameter','type':'varchar','size':'64'},"
					+ "'para_value':{'name':'para_value','label':'para_value','table':'job_parameter','type':'varchar','size':'255'},"
					+ "'para_name':{'name':'para_name','label':'para_name','table':'job_parameter','type':'varchar','size':'64'},"
					+ "'para_last_modify':{'name':'para_last_modify','label':'para_last_modify','table':'job_parameter','type':'varchar','size':'23'},"
					+ "'para_category':{'name':'para_category','label':'para_category','table':'job_parameter','type':'varchar','size':'32'}},"
					+ "'job_run_history':{'run_progress':{'name':'run_progress','label':'run_progress','table':'job_run_history','type':'int','size':'10'},"
					+ "'status':{'name':'status','label':'status','table':'job_run_history','type':'varchar','size':'32'},"
					+ "'job_name':{'name':'job_name','label':'job_name','table':'job_run_history','type':'varchar','size':'64'},"
					+ "'task_id':{'name':'task_id','label':'task_id','table':'job_run_history','type':'varchar','size':'32'},"
					+ "'last_run_time':{'name':'last_run_time','label':'last_run_time','table':'job_run_history','type':'varchar','size':'32'},"
					+ "'star_time':{'name':'star_time','label':'star_time','table':'job_run_history','type':'varchar','size':'32'},"
					+ "'run_time':{'name':'run_time','label':'run_time','table':'job_run_history','type':'varchar','size':'10'}},"
					+ "'job_schedule':{'task_last_modify':{'name':'task_last_modify','label':'task_last_modify','table':'job_schedule','type':'varchar','size':'23'},"
					+ "'task_trigger':{'name':'task_trigger','label':'task_trigger','table':'job_schedule','type':'varchar','size':'255'},"
					+ "'task_name':{'name':'task_name','label':'task_name','table':'job_schedule','type':'varchar','size':'64'},"
					+ "'task_id':{'name':'task_id','label':'task_id','table':'job_schedule','type':'varchar','size':'32'},"
					+ "'prior_result':{'name':'prior_result','label':'prior_result','table':'job_schedule','type':'varchar','size':'255'},"
					+ "'task_desc':{'name':'task_desc','label':'task_desc','table':'job_schedule','type':'varchar','size':'255'},"
					+ "'job_para':{'name':'job_para','label':'job_para','table':'job_schedule','type':'varchar','size':'255'},"
					+ "'next_time':{'name':'next_time','label':'next_time','table':'job_schedule','type':'varchar','size':'23'},"
					+ "'task_state':{'name':'task_state','label':'task_state','table':'job_schedule','type':'varchar','size':'1'},"
					+ "'task_timeout':{'name':'task_timeout','label':'task_timeout','table':'job_schedule','type':'int','size':'10'},"
					+ "'end_time':{'name':'end_time','label':'end_time','table':'job_schedule','type':'varchar','size':'23'},"
					+ "'start_time':{'name':'start_time','label':'start_time','table':'job_schedule','type':'varchar','size':'23'},"
					+ "'task_category':{'name':'task_category','label':'task_category','table':'job_schedule','type':'varchar','size':'1'},"
					+ "'job_id':{'name':'job_id','label':'job_id','table':'job_schedule','type':'varchar','size':'32'},"
					+ "'prior_time':{'name':'prior_time','label':'prior_time','table':'job_schedule','type':'varchar','size':'23'}}}";

			// json-lib parses the single-quoted literal into nested JSONObjects keyed by table,
			// then by column.
			JSONObject json = JSONObject.fromObject(jsonStr);
			DBInfo.putAll(json);

		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// 查询所有表
				conn = jdbcTemplate.getDataSource().getConnection();
				// Column 3 of getTables is TABLE_NAME. Only names starting with JOB_, in any case,
				// are kept.
				rs = conn.getMetaData().getTables(null, null, null,
						"TABLE;VIEW".split(";"));
				while (rs.next()) {
					String tabName = rs.getString(3);
					if (!tabName.toUpperCase().startsWith("JOB_")) {
						continue;
					}
					ResultSet rs2 = conn.getMetaData().getColumns(null, null,
							tabName, null);
					Map tabMap = new HashMap();
					while (rs2.next()) {
						// In getColumns, columns 4, 6 and 7 are COLUMN_NAME, TYPE_NAME and
						// COLUMN_SIZE. Names are lower-cased so lookups match the lower-case keys
						// used everywhere else.
						String colName = rs2.getString(4).toLowerCase();
						Map colMap = new HashMap();
						colMap.put("name", colName.toLowerCase());
						colMap.put("label", colName.toLowerCase());
						colMap.put("type", rs2.getString(6).toLowerCase());
						colMap.put("size", rs2.getString(7));
						colMap.put("table", tabName.toLowerCase());
						tabMap.put(colName, colMap);
					}
					JdbcUtils.closeResultSet(rs2);
					DBInfo.put(tabName.toLowerCase(), tabMap);
				}
			} catch (Exception e) {
				// A failure here is only printed, so DBInfo can be left partly filled, and saves
				// then drop the columns of tables it lacks.
				e.printStackTrace();
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeConnection(conn);
			}
		}
	}

	/**
	 * Returns the descriptor of one column, or null when the table or column is unknown.
	 * saveMap2Table treats null as "not a column". The lookup is exact, so names must be lower
	 * case.
	 */
	private Map getColumnInfo(String tableName, String columnName) {
		Object obj = DBInfo.get(tableName);
		if (obj == null) {
			return null;
		}

		if (obj instanceof Map) {
			return (Map) ((Map) obj).get(columnName);
		} else if (obj instanceof JSONObject) {
			Map map = new HashMap();
			map.putAll((JSONObject) ((Map) obj).get(columnName));
			return map;
		}
		return null;
	}

	/**
	 * Runs a query with no bind values by passing an empty argument array.
	 */
	@SuppressWarnings("unchecked")
	private List queryForList(String sql) {
		return queryForList(sql, new Object[] {});
	}

	@SuppressWarnings("unchecked")
	private List queryForList(String sql, Object[] args) {
		// JobHelper.queryForList runs the query on this bean's template, so the result rows come
		// from there.
		return JobHelper.queryForList(jdbcTemplate, sql, args);
	}

}
