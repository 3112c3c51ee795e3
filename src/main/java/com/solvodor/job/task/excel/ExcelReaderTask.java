package com.solvodor.job.task.excel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;

/**
 * ExcelReaderTask reads rows from a sheet of an Excel file and runs the nested
 * sequential element once for each row.<br>
 * <br>
 * The attributes available are:
 * <ul>
 * <li>file (String) - the path to the Excel file (REQUIRED)
 * <li>sheetName (String) - the name of the sheet to read (OPTIONAL)
 * <li>sheet (int) - the index of the sheet to read, used when sheetName is not
 * given (OPTIONAL, default 0)
 * <li>startRow (int) - the 1-based row to start reading from (OPTIONAL,
 * default 1)
 * </ul>
 * <br>
 * Inside the sequential element the cell values are available using the
 * column labels as attribute names (a,b,c,...), and the 1-based number of the
 * current row is available in the row attribute.
 */

public class ExcelReaderTask extends Task {

	private String file = null;
	private int startRow = 1;

	private MacroDef macroDef;

	private int sheet = 0;
	private String sheetName = null;

	public void setFile(String file) {
		this.file = file;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public void setSheet(int sheet) {
		this.sheet = sheet;
	}

	/**
	 * @param startRow
	 */
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	@Override
	public void execute() throws BuildException {
		if (this.file != null) {
			process();
		} else {
			throw new BuildException("file is null");
		}
	}

	public void process() {
		FileInputStream is = null;
		FileOutputStream os = null;
		try {

			HSSFWorkbook workbook = null;
			is = new FileInputStream(file);
			workbook = new HSSFWorkbook(is);
			HSSFSheet hssfSheet = null;

			// When sheetName is set it takes precedence and the sheet index is ignored.
			if (sheetName != null) { // 按照sheetName查找
				hssfSheet = workbook.getSheet(sheetName);
			} else { // 按照sheet顺序号查找
				hssfSheet = workbook.getSheetAt(sheet);
			}

			// startRow is 1-based and POI rows are 0-based, so startRow 1 begins at row index 0.
			// getLastRowNum is the index of the last row, so the bound is inclusive.
			for (int r = startRow - 1; r <= hssfSheet.getLastRowNum(); r++) {
				HSSFRow row = hssfSheet.getRow(r);
				if (row != null) { // 空行没有HSSFRow，跳过，后面的行照读
					doSequentialIteration(row);
				}
			}

		} catch (Exception e) {
			throw new BuildException(e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Declares 256 column attributes plus "row". A macro attribute without a default must be given
	 * on every call, so each iteration has to set all of them.
	 */
	public Object createSequential() {
		macroDef = new MacroDef();
		macroDef.setProject(getProject());
		String[] cols = ExcelUtils.getColumnLabels(256);
		for (int i = 0; i < 256; i++) {
			MacroDef.Attribute attribute = new MacroDef.Attribute();
			attribute.setName(cols[i]);
			macroDef.addConfiguredAttribute(attribute);
		}
		// add row attribute
		MacroDef.Attribute attribute = new MacroDef.Attribute();
		attribute.setName("row");
		macroDef.addConfiguredAttribute(attribute);
		return macroDef.createSequential();
	}

	private void doSequentialIteration(HSSFRow row) {
		MacroInstance instance = new MacroInstance();
		instance.setProject(getProject());
		instance.setOwningTarget(getOwningTarget());
		instance.setMacroDef(macroDef);
		String val = "";
		instance.setDynamicAttribute("row", String.valueOf(row.getRowNum() + 1));// 1-based row number
		// All 256 declared attributes are set for every row. Missing cells, cells past the last
		// cell, and blank, formula or error cells all pass an empty string.
		for (int i = 0; i < 256; i++) {
			val = "";
			HSSFCell cell = row.getCell(i);

			if (i <= row.getLastCellNum() && cell != null) {

				int ct = cell.getCellType();
				if (ct == HSSFCell.CELL_TYPE_STRING) {
					val = row.getCell(i).getStringCellValue();
				} else if (ct == HSSFCell.CELL_TYPE_BOOLEAN) {
					val = String.valueOf(cell.getBooleanCellValue());
				} else if (ct == HSSFCell.CELL_TYPE_NUMERIC) {
					if (HSSFDateUtil.isCellDateFormatted(cell)) {
						// whole days are written as a date only, otherwise with the time
						if (cell.getNumericCellValue() % 1 == 0) {

							val = new SimpleDateFormat("yyyy-MM-dd").format(row
									.getCell(i).getDateCellValue());

						} else {
							val = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss.SSS").format(row
									.getCell(i).getDateCellValue());
						}
					} else {
						val = String.valueOf(cell.getNumericCellValue());
					}

				}
			}

			// The name is lowercased to match the attribute names declared in createSequential.
			instance.setDynamicAttribute(ExcelUtils.getColumnLabel(i + 1)
					.toLowerCase(), val);
		}

		instance.execute();
	}

}
