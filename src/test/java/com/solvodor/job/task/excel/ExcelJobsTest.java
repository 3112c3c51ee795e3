/*
 * Tests the Excel tasks end to end. Each test builds an .xls with POI, then either runs a task
 * through ExcelTestSupport.ant or calls a builder class directly, and reloads the output to check
 * cell values, styles, comments and defined names. An H2 in-memory database named excel, filled
 * once in tables(), supplies the rows the templates query. template() writes the workbook read by
 * excelReportBuild and by both SmartXLS builders.
 */
package com.solvodor.job.task.excel;

import static com.solvodor.job.task.excel.ExcelTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tools.ant.BuildException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs E1-E4: excelReportBuild, excelReader, dingDingReport, the SmartXLS builders. */
public class ExcelJobsTest {
	/**
	 * Each test gets a fresh folder, so every template.xls and out.xls is written from scratch.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One connection shared by the class; the builders in
	 * smartXlsBuildersFillFromTheRangesFirstRow take it through setDBConnection.
	 */
	private static Connection db;

	@BeforeClass
	public static void tables() throws Exception {
		// Two of the three employees are in dept dev, which the report test filters on.
		db = h2("excel", "create table emp(name varchar(20), age int, dept varchar(10))",
				"insert into emp values('Ann', 31, 'dev'), ('Bob', 42, 'dev'), ('Cid', 25, 'ops')");
	}

	/**
	 * Template: header on row 1, FLD_EMP over A2:B3 whose A2 comment holds sql, AVD_DEPT over D2:D3,
	 * and FLD_NOTE over F2 without a comment (left as it is).
	 */
	static File template(File dir, String sql) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("Sheet1");
		s.createRow(0).createCell(0).setCellValue("Name");
		HSSFRow row = s.createRow(1);
		HSSFCellStyle bold = wb.createCellStyle();
		bold.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		// Only A2 is right-aligned. The report test expects that style copied onto the second
		// filled row, A3.
		row.createCell(0).setCellStyle(bold);
		// D2 must exist so the AVD_DEPT comment can be attached to it.
		row.createCell(3);
		// Pairs of column index and comment text: A2's comment starts with "list sql=" and D2's
		// with "sql=".
		for (String[] c : new String[][] { { "0", "list sql=" + sql }, { "3", "sql=select distinct dept from emp order by dept" } }) {
			// Each comment gets its own anchor over the same box; the box position does not affect
			// which cell owns the comment.
			HSSFComment comment = s.createDrawingPatriarch().createComment(
					new HSSFClientAnchor(0, 0, 0, 0, (short) 6, 6, (short) 8, 9));
			comment.setString(new HSSFRichTextString(c[1]));
			row.getCell(Integer.parseInt(c[0])).setCellComment(comment);
		}
		// FLD_EMP spans two rows and two columns. FLD_NOTE points at F2, which has no cell and no
		// comment.
		String[][] names = { { "FLD_EMP", "Sheet1!$A$2:$B$3" }, { "AVD_DEPT", "Sheet1!$D$2:$D$3" }, { "FLD_NOTE", "Sheet1!$F$2" } };
		for (String[] n : names) {
			HSSFName name = wb.createName();
			name.setNameName(n[0]);
			name.setRefersToFormula(n[1]);
		}
		File f = new File(dir, "template.xls");
		save(wb, f);
		return f;
	}

	@Test
	public void excelReportBuildFillsTemplateOverJdbcAttributes() throws Exception {
		File dir = tmp.getRoot();
		template(dir, "select name, age from emp where dept='${dept}' order by name");
		// The user property dept=dev fills ${dept} in the comment's SQL, so only Ann and Bob are
		// returned. The filled range ends on row index 2, and row index 3 stays absent.
		ant(dir, "<excelReportBuild template=\"${dir}/template.xls\" target=\"${dir}/out.xls\" " + jdbc("excel") + "/>",
				"dept", "dev");
		HSSFWorkbook out = load(new File(dir, "out.xls"));
		HSSFSheet s = out.getSheetAt(0);
		assertEquals("Ann", s.getRow(1).getCell(0).getStringCellValue());
		// The age 42 is read back as a string cell, not a number.
		assertEquals("42", s.getRow(2).getCell(1).getStringCellValue());
		assertEquals(HSSFCellStyle.ALIGN_RIGHT, s.getRow(2).getCell(0).getCellStyle().getAlignment());
		assertNull(s.getRow(3));
		// The SQL comment on A2 is removed from the filled sheet.
		assertNull(s.getCellComment(1, 0));
		// filled names are removed, the one without a comment stays
		assertEquals(1, out.getNumberOfNames());
		assertEquals("FLD_NOTE", out.getNameAt(0).getNameName());
		try {
			// Without template, the expected message lists the required attributes as
			// [template,target].
			ant(dir, "<excelReportBuild target=\"${dir}/out.xls\" " + jdbc("excel") + "/>");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage().contains("[template,target]"));
		}
		try { // a missing template fails the build
			ant(dir, "<excelReportBuild template=\"${dir}/none.xls\" target=\"${dir}/out.xls\" " + jdbc("excel") + "/>");
			fail();
		} catch (BuildException e) {
		}
	}

	@Test
	public void excelReaderPassesCellsPerRowAndOnlyDateFormattedNumbersAsDates() throws Exception {
		File dir = tmp.getRoot();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("data");
		HSSFCellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd"));
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, 0, 2);
		// r runs 0, 1, 3: after 1 the step is 2. The sheet therefore has a gap at index 2 and
		// values item0/5, item1/6, item3/8.
		for (int r = 0; r < 4; r += r == 1 ? 2 : 1) { // row 3 stays blank
			HSSFRow row = s.createRow(r);
			row.createCell(0).setCellValue("item" + r);
			row.createCell(1).setCellValue(5 + r);
			row.createCell(2).setCellValue(c.getTime());
			row.getCell(2).setCellStyle(date);
		}
		// Same date at 00:30 with a date-only format. The test expects the reader to print the
		// time for this cell.
		c.set(2020, 0, 2, 0, 30); // a time shortly after midnight keeps its time
		s.getRow(0).createCell(3).setCellValue(c.getTime());
		s.getRow(0).getCell(3).setCellStyle(date);
		save(wb, new File(dir, "in.xls"));
		// @{row} is 1-based (1, 2, 4), and @{a} to @{d} are columns A to D.
		String log = ant(dir, "<excelReader file=\"${dir}/in.xls\" sheetName=\"data\"><sequential>"
				+ "<echo>@{row}:@{a},@{b},@{c},@{d}</echo></sequential></excelReader>");
		// Plain numbers keep Java's double form (5.0). Only date-formatted cells become dates.
		assertTrue(log, log.contains("1:item0,5.0,2020-01-02,2020-01-02 00:30:00.000"));
		assertTrue(log, log.contains("2:item1,6.0,2020-01-02"));
		assertTrue(log, log.contains("4:item3,8.0,2020-01-02") && !log.contains("3:"));
		try {
			// No file attribute: the task fails with exactly "file is null".
			ant(dir, "<excelReader><sequential/></excelReader>");
			fail();
		} catch (BuildException e) {
			assertEquals("file is null", e.getMessage());
		}
		try { // an unknown sheet fails the build
			ant(dir, "<excelReader file=\"${dir}/in.xls\" sheetName=\"none\"><sequential/></excelReader>");
			fail();
		} catch (BuildException e) {
		}
	}

	@Test
	public void dingDingReportWritesNearestAddressAndDistanceKeepingStyles() throws Exception {
		File dir = tmp.getRoot();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet("sign");
		HSSFCellStyle style = wb.createCellStyle();
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		String[][] rows = { { "116.3975", "39.9087" }, { "121.4737", "31.2304" } };
		for (int r = 0; r < 5; r++) {
			HSSFRow row = s.createRow(r);
			row.createCell(0).setCellValue("p" + r);
			// Columns D and E are centre-aligned on every row. The task's address and distance go
			// there, and the style must survive.
			row.createCell(3).setCellStyle(style);
			row.createCell(4).setCellStyle(style);
			if (r >= 3) {
				row.createCell(7).setCellValue(rows[r - 3][0]);
				row.createCell(8).setCellValue(rows[r - 3][1]);
			}
		}
		// Row index 5 is never created, yet the row after it is still processed.
		s.createRow(6).createCell(7).setCellValue(rows[0][0]); // after the blank row 6
		s.getRow(6).createCell(8).setCellValue(rows[0][1]);
		save(wb, new File(dir, "sign.xls"));
		String task = "<dingDingReport file=\"${dir}/sign.xls\" to=\"${dir}/out.xls\"/>";
		// no addresses known: the rows stay as they are
		DingDingReportTask.setAddrMap(new HashMap<String, String>());
		ant(dir, task);
		assertEquals("", load(new File(dir, "out.xls")).getSheetAt(0).getRow(3).getCell(3).getStringCellValue());
		// The keys list latitude first, then longitude. The first key matches row 3 exactly, so
		// the distance is 0. The second differs from row 4's longitude by 0.0037, so it is taken
		// as the nearest, with a distance near 352.
		ant(dir, task, "LL39.9087,116.3975", "天安门", "LL31.2304,121.4700", "人民广场");
		HSSFSheet out = load(new File(dir, "out.xls")).getSheetAt(0);
		assertEquals("天安门", out.getRow(3).getCell(3).getStringCellValue());
		assertEquals(0, out.getRow(3).getCell(4).getNumericCellValue(), 0);
		assertEquals("人民广场", out.getRow(4).getCell(3).getStringCellValue());
		assertEquals(352, out.getRow(4).getCell(4).getNumericCellValue(), 1);
		assertEquals(HSSFCellStyle.ALIGN_CENTER, out.getRow(4).getCell(4).getCellStyle().getAlignment());
		assertEquals("天安门", out.getRow(6).getCell(3).getStringCellValue());
		try { // a missing file fails the build
			ant(dir, "<dingDingReport file=\"${dir}/none.xls\" to=\"${dir}/out.xls\"/>");
			fail();
		} catch (BuildException e) {
		}
	}

	@Test
	public void smartXlsBuildersFillFromTheRangesFirstRow() throws Exception {
		File dir = tmp.getRoot();
		// Reuses the template with an unfiltered query and adds Sheet2, whose FLD_TWO on A2 starts
		// at the same cell as FLD_EMP on Sheet1.
		HSSFWorkbook wb = load(template(dir, "select name, age from emp order by name"));
		// a range on Sheet2 starting on the same cell as FLD_EMP on Sheet1
		HSSFComment comment = wb.createSheet("Sheet2").createDrawingPatriarch().createComment(
				new HSSFClientAnchor(0, 0, 0, 0, (short) 6, 6, (short) 8, 9));
		comment.setString(new HSSFRichTextString("sql=select dept from emp where name='Cid'"));
		wb.getSheet("Sheet2").createRow(1).createCell(0).setCellComment(comment);
		wb.createName().setNameName("FLD_TWO");
		wb.getName("FLD_TWO").setRefersToFormula("Sheet2!$A$2");
		save(wb, new File(dir, "template.xls"));
		ExcelReportBuilderForSmartXls builder = new ExcelReportBuilderForSmartXls();
		builder.setDBConnection(db);
		// Both builders get the same connection and template and write separate files, so the loop
		// below can check them with one set of assertions.
		builder.build(new File(dir, "template.xls").getPath(), new File(dir, "a.xls").getPath());
		ExcelChartReport chartReport = new ExcelChartReport();
		chartReport.setDBConnection(db);
		chartReport.build(new File(dir, "template.xls").getPath(), new File(dir, "b.xls").getPath());
		for (String f : new String[] { "a.xls", "b.xls" }) {
			HSSFSheet s = load(new File(dir, f)).getSheetAt(0);
			// All three rows (Ann, Bob, Cid) are written from the range's first row down, past the
			// two rows FLD_EMP covers.
			assertEquals(f, "Ann", s.getRow(1).getCell(0).getStringCellValue());
			assertEquals(f, "Cid", s.getRow(3).getCell(0).getStringCellValue());
			assertEquals(f, "25", s.getRow(3).getCell(1).getStringCellValue());
			// AVD ranges are filled like FLD ranges
			assertEquals(f, "dev", s.getRow(1).getCell(3).getStringCellValue());
			assertNull(f, s.getCellComment(1, 0));
			// Sheet2's range is filled from its own comment, even though it starts on the same
			// cell as the Sheet1 range.
			assertEquals(f, "ops", load(new File(dir, f)).getSheet("Sheet2").getRow(1).getCell(0).getStringCellValue());
		}
		try {
			// No connection is set, so build fails, and the output file must not be created.
			new ExcelChartReport().build(new File(dir, "template.xls").getPath(), new File(dir, "c.xls").getPath());
			fail();
		} catch (Exception e) {
			assertFalse(new File(dir, "c.xls").exists());
		}
	}
}
