/*
 * Tests ExportHelper against an H2 in-memory database named export, which holds a NULL quantity
 * and a table with quoted lower-case names. exoprt writes a results sheet and a statement sheet.
 * doExportXLS adds sheets to an existing file. A 2500-row export runs in a separate small-heap JVM
 * started through main. The text export spreads rows over several files.
 */
package com.solvodor.job.task.excel;

import static com.solvodor.job.task.excel.ExcelTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job E5: ExportHelper. */
public class ExportHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by every test and by main, which refills it in the child JVM.
	 */
	private static Connection db;

	@BeforeClass
	public static void tables() throws Exception {
		// The quoted identifiers keep their lower-case names, unlike the unquoted item table,
		// whose names H2 reports in upper case.
		db = h2("export", "create table item(code varchar(10), qty int)",
				"insert into item values('GD001', 3), ('SH001', null), ('GD002', 5)",
				"create table \"low\"(\"name\" varchar(10), \"qty\" int)",
				"insert into \"low\" values('a', 1), ('b', 2)");
	}

	private static ResultSet query(String sql) throws Exception {
		return db.createStatement().executeQuery(sql);
	}

	@Test
	public void exportWritesResultsAndStatementSheets() throws Exception {
		String sql = "select code, qty from item order by code";
		File out = tmp.newFile("out.xls");
		// The SQL text passed as the third argument is the value later read back from the "SQL
		// Statement" sheet.
		ExportHelper.exoprt(query(sql), out.getPath(), sql);
		HSSFWorkbook wb = load(out);
		HSSFSheet s = wb.getSheet("SQL Results");
		// Row 0 holds the column labels, CODE in upper case as H2 reports it.
		assertEquals("CODE", s.getRow(0).getCell(0).getStringCellValue());
		// Sorted by code, GD001 is row 1, GD002 row 2 and SH001 row 3.
		assertEquals("GD002", s.getRow(2).getCell(0).getStringCellValue());
		assertEquals(5, s.getRow(2).getCell(1).getNumericCellValue(), 0);
		// a NULL in a numeric column is written as an empty text cell
		assertEquals("", s.getRow(3).getCell(1).getStringCellValue());
		assertEquals(sql, wb.getSheet("SQL Statement").getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void exportXlsToNewFileKeepsLowerCaseColumnsAndAppendsSheets() throws Exception {
		File xls = new File(tmp.getRoot(), "low.xls");
		ExportHelper helper = new ExportHelper();
		// The first call creates the file with a sheet named "Query Result 0" and returns the 2
		// rows it wrote.
		assertEquals(2, helper.doExportXLS(query("select * from \"low\""), xls.getPath(), new HashMap()));
		Map params = new HashMap();
		params.put("sheet", "again");
		// The sheet parameter names a second sheet, which is added to the same file rather than
		// replacing it.
		helper.doExportXLS(query("select * from \"low\""), xls.getPath(), params);
		HSSFWorkbook wb = load(xls);
		assertEquals(2, wb.getNumberOfSheets());
		for (String name : new String[] { "Query Result 0", "again" }) {
			HSSFSheet s = wb.getSheet(name);
			assertEquals("name", s.getRow(0).getCell(0).getStringCellValue());
			assertEquals("b", s.getRow(2).getCell(0).getStringCellValue());
			// Here qty comes back as the string "2", whereas exoprt wrote numeric cells.
			assertEquals("2", s.getRow(2).getCell(1).getStringCellValue());
		}
	}

	/** On a heap already at its maximum size (-Xms equal to -Xmx), both xls exports keep all 2500 rows. */
	@Test
	public void xlsExportsOnAFullSizedHeapKeepAllRows() throws Exception {
		File dir = tmp.getRoot();
		// Starts a JVM whose starting and maximum heap are both 64m, with this test's classpath,
		// running main below with the temporary folder as args[0].
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xms64m", "-Xmx64m",
				"-Dlog4j.configuration=log4j.properties", "-cp", System.getProperty("java.class.path"),
				ExportHelperTest.class.getName(), dir.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		// getLastRowNum is 0-based, so 2500 means the header plus all 2500 data rows.
		assertEquals(2500, load(new File(dir, "big.xls")).getSheet("SQL Results").getLastRowNum());
		// No second, renamed output file is left beside big.xls.
		assertFalse(new File(dir, "big(1).xls").exists());
	}

	/** Run by xlsExportsOnAFullSizedHeapKeepAllRows in its own JVM; dir is args[0]. */
	public static void main(String[] args) throws Exception {
		// A new JVM starts with an empty in-memory database, so the tables are created again.
		tables();
		String sql = "select x from system_range(1, 2500)";
		ExportHelper.exoprt(query(sql), args[0] + "/big.xls", sql);
		// The second export must also count all 2500 rows.
		assertEquals(2500, new ExportHelper().doExportXLS(query(sql), args[0] + "/big2.xls", new HashMap()));
	}

	@Test
	public void textExportSplitsByFirstColumnPrefix() throws Exception {
		File dir = tmp.getRoot();
		// The file name pattern holds @{prifix}, and the results land in GD.txt and SH.txt, named
		// after the first two characters of each code. Fields are quoted with '"', separated by
		// '|' and ended by '\n'.
		ExportHelper.exoprt(query("select code, qty from item order by code"), dir + "/@{prifix}.txt", "|", "\n", "\"",
				"", false, 2);
		assertEquals("\"GD001\"|\"3\"\n\"GD002\"|\"5\"\n", FileUtils.readFileToString(new File(dir, "GD.txt")));
		// The NULL qty of SH001 is written as an empty quoted field.
		assertEquals("\"SH001\"|\"\"\n", FileUtils.readFileToString(new File(dir, "SH.txt")));
	}
}
