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
