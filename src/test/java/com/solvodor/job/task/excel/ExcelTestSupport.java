package com.solvodor.job.task.excel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/** Shared helpers of the Excel and search tests: H2 in memory, Ant builds through taskdefs.xml, .xls files. */
public class ExcelTestSupport {

	/** JDBC attributes for an H2 in-memory database, for the JDBCTask based tasks. */
	public static String jdbc(String db) {
		return "driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1\" userid=\"sa\" password=\"\"";
	}

	/** Opens the H2 in-memory database db (kept until the JVM ends) and runs the statements. */
	public static Connection h2(String db, String... sql) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
		Statement st = c.createStatement();
		for (String s : sql) {
			st.execute(s);
		}
		st.close();
		return c;
	}

	/**
	 * Runs target "run" of a build file holding body, with the project's taskdefs, ${dir} set to dir
	 * and the given user properties (name, value, ...). Returns the build log.
	 */
	public static String ant(File dir, String body, String... props) throws Exception {
		File build = new File(dir, "build.xml");
		FileUtils.writeStringToFile(build, "<project default=\"run\">"
				+ "<taskdef resource=\"com/solvodor/job/task/taskdefs.xml\"/><target name=\"run\">" + body
				+ "</target></project>", "UTF-8");
		Project p = new Project();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(out, true, "UTF-8"));
		logger.setErrorPrintStream(new PrintStream(out, true, "UTF-8"));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		p.addBuildListener(logger);
		p.setUserProperty("dir", dir.getPath());
		for (int i = 0; i < props.length; i += 2) {
			p.setUserProperty(props[i], props[i + 1]);
		}
		p.init();
		ProjectHelper.configureProject(p, build);
		p.executeTarget("run");
		return out.toString("UTF-8");
	}

	public static void save(HSSFWorkbook wb, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		wb.write(out);
		out.close();
	}

	public static HSSFWorkbook load(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			return new HSSFWorkbook(in);
		} finally {
			in.close();
		}
	}
}
