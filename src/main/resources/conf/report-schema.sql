-- issue 6: report tables (report queue, prompt pages)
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
