-- 调度库表结构：每次启动都可重复执行（H2 MySQL 模式，INIT=RUNSCRIPT）
-- 时间字段均为 varchar(23) 文本：yyyy-MM-dd HH:mm:ss.SSS；控制台修改时写入带'T'的时间
CREATE TABLE IF NOT EXISTS job_define (
	job_id varchar(32) NOT NULL PRIMARY KEY,
	job_name varchar(64),
	job_desc varchar(255),
	job_type varchar(32),
	job_content varchar(65535),
	job_result_flag varchar(32),
	job_error_resp varchar(1),
	job_last_modify varchar(23)
);
CREATE TABLE IF NOT EXISTS job_schedule (
	task_id varchar(32) NOT NULL PRIMARY KEY,
	job_id varchar(32),
	task_name varchar(64),
	task_desc varchar(255),
	job_para varchar(255),
	task_trigger varchar(255),
	task_timeout int,
	start_time varchar(23),
	end_time varchar(23),
	task_state varchar(1),
	task_category varchar(1),
	next_time varchar(23),
	prior_time varchar(23),
	prior_result varchar(255),
	task_last_modify varchar(23)
);
CREATE TABLE IF NOT EXISTS job_parameter (
	para_category varchar(32) NOT NULL,
	para_id varchar(64) NOT NULL,
	para_name varchar(64),
	para_value varchar(255),
	para_type varchar(1),
	para_desc varchar(255),
	para_last_modify varchar(23),
	PRIMARY KEY (para_category, para_id)
);
CREATE TABLE IF NOT EXISTS job_depend (
	job_id varchar(32) NOT NULL,
	depend_key_flag_id varchar(32) NOT NULL,
	depend_last_modify varchar(23),
	PRIMARY KEY (job_id, depend_key_flag_id)
);
CREATE TABLE IF NOT EXISTS job_history (
	task_id varchar(64) NOT NULL,
	run_start_time varchar(23) NOT NULL,
	run_used_time varchar(10),
	result_state varchar(1),
	result_flag varchar(255),
	register_time varchar(23),
	PRIMARY KEY (task_id, run_start_time)
);
-- 【重跑作业】：ConfigHelper.rerunJob 以此作业生成临时任务（job_para 带 etl_dd、job_name、job_desc）
INSERT INTO job_define (job_id, job_name, job_desc, job_type, job_content, job_result_flag, job_error_resp, job_last_modify)
	SELECT '12037EB571E616CBEF57FAD6636', '重跑作业', '重跑 job_para 中 job_name 指定的作业', 'system',
	'<echo message="rerun ${job_name} [${etl_dd}] ${job_desc}"/>', '', 'W', '2008-07-10 12:00:00.000'
	FROM dual WHERE NOT EXISTS (SELECT 1 FROM job_define WHERE job_id = '12037EB571E616CBEF57FAD6636');

-- 报表队列（fuws_report_new、fuws_report_file_new）与报表查询界面（sys_report、sys_rpt_parameter、sys_rpt_param_event）
CREATE TABLE IF NOT EXISTS fuws_report_new (
	reportid varchar(32) not null primary key,
	user_id varchar(32),
	xlssrc varchar(500) not null
);
CREATE TABLE IF NOT EXISTS fuws_report_file_new (
	file_id varchar(32) not null,
	reportid varchar(32) not null,
	url varchar(500) not null,
	paramter clob,
	target_file_name varchar(500) not null,
	state char(1) default 'W' not null,
	primary key (file_id, target_file_name)
);
CREATE TABLE IF NOT EXISTS sys_report (
	rpt_id varchar(20) not null primary key,
	rpt_name varchar(100),
	type char(1) default '0',
	url_address varchar(200),
	parent_id varchar(20),
	view_order int
);
CREATE TABLE IF NOT EXISTS sys_rpt_parameter (
	rpt_id varchar(20) not null,
	para_id varchar(20) not null,
	para_chname varchar(100),
	para_name varchar(50),
	para_defvalue varchar(200),
	parent_id varchar(20),
	is_line char(1),
	convert_sql varchar(1000),
	func_name varchar(200),
	para_type varchar(2),
	is_multiple char(1),
	is_require char(1),
	static_value varchar(1000),
	para_ref varchar(20),
	data_type varchar(20),
	view_order int,
	min_len int,
	max_len int,
	context varchar(2000),
	primary key (rpt_id, para_id)
);
CREATE TABLE IF NOT EXISTS sys_rpt_param_event (
	rpt_id varchar(20) not null,
	para_id varchar(20) not null,
	event_name varchar(50) not null,
	content varchar(2000),
	primary key (rpt_id, para_id, event_name)
);
