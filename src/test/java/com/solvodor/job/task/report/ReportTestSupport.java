package com.solvodor.job.task.report;

import com.solvodor.job.util.BaseConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Shared helpers of the report tests: configuration, H2 data, designs, Ant runs. */
public final class ReportTestSupport {
	private ReportTestSupport() {
	}

	/** Sets a value of config/baseConfig.properties for this JVM. */
	public static void config(String key, String value) throws Exception {
		Field f = BaseConfig.class.getDeclaredField("props");
		f.setAccessible(true);
		((Properties) f.get(null)).setProperty(key, value);
	}

	/** Runs SQL statements separated by ';' on a JDBC url (H2). */
	public static void sql(String url, String statements) throws Exception {
		Connection c = DriverManager.getConnection(url, "sa", "");
		try {
			Statement st = c.createStatement();
			for (String s : statements.split(";"))
				if (s.trim().length() > 0)
					st.execute(s);
		} finally {
			c.close();
		}
	}

	/** The shipped schema (scheduler and report tables), run as the scheduler's database runs it. */
	public static String schema() {
		return "runscript from 'classpath:conf/schema.sql'";
	}

	/** Copies a test design (report/NAME) into dir. */
	public static File design(File dir, String name) throws Exception {
		File f = new File(dir, name);
		Files.copy(ReportTestSupport.class.getResourceAsStream("/report/" + name), f.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	/** Configures an Ant build file (test resource report/NAME) with user properties. */
	public static Project project(String buildFile, Map<String, String> props) throws Exception {
		Project p = new Project();
		DefaultLogger log = new DefaultLogger();
		log.setOutputPrintStream(System.out);
		log.setErrorPrintStream(System.err);
		log.setMessageOutputLevel(Project.MSG_WARN);
		p.addBuildListener(log);
		p.init();
		for (Map.Entry<String, String> e : props.entrySet())
			p.setUserProperty(e.getKey(), e.getValue());
		File f = new File(ReportTestSupport.class.getResource("/report/" + buildFile).toURI());
		p.setUserProperty("ant.file", f.getAbsolutePath());
		ProjectHelper.configureProject(p, f);
		return p;
	}
}
