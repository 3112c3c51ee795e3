/*
 * Stand-in for SmartXLS com.smartxls.WorkBook (commercial, not on Maven Central), written on
 * Apache POI 3.9 HSSF. Only the members the project calls: .xls read/write, defined names (numbered
 * from 1) and their ranges, comments, cell text and formulas, sheets, selection with fill right, and
 * charts kept on the workbook as ChartShape objects (POI 3.9 cannot write new charts into an .xls).
 * .xlsx is not held: poi-ooxml 3.9 is on the class path (through BIRT), but this stand-in keeps
 * HSSF workbooks only and only ExcelChartReport's main methods with fixed paths call readXLSX and
 * writeXLSX, so they say so.
 */
package com.smartxls;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.ptg.AreaPtgBase;
import org.apache.poi.ss.formula.ptg.Ptg;
import org.apache.poi.ss.formula.ptg.RefPtgBase;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

public class WorkBook {
	private HSSFWorkbook wb;
	private int sheet;
	private AreaReference selection;
	private List<ChartShape> charts = new ArrayList<ChartShape>();

	/** An empty workbook with one sheet, Sheet1. */
	public WorkBook() {
		wb = new HSSFWorkbook();
		wb.createSheet("Sheet1");
	}

	public void read(InputStream in) throws Exception {
		wb = new HSSFWorkbook(in);
		sheet = 0;
		charts.clear();
	}

	public void write(OutputStream out) throws Exception {
		wb.write(out);
	}

	public void readXLSX(String file) throws Exception {
		throw new UnsupportedOperationException(".xlsx is not held by this stand-in: " + file);
	}

	public void writeXLSX(String file) throws Exception {
		throw new UnsupportedOperationException(".xlsx is not held by this stand-in: " + file);
	}

	public void setSheet(int index) throws Exception {
		wb.getSheetAt(index);
		sheet = index;
	}

	public int getLastRow() throws Exception {
		return current().getLastRowNum();
	}

	public int getDefinedNameCount() {
		return wb.getNumberOfNames();
	}

	/** Name number index, counted from 1. */
	public String getDefinedName(int index) throws Exception {
		return wb.getNameAt(index - 1).getNameName();
	}

	/** The formula the name refers to, e.g. Sheet1!$B$2:$C$4. */
	public String getDefinedName(String name) throws Exception {
		HSSFName n = wb.getName(name);
		if (n == null) {
			throw new Exception("No defined name " + name);
		}
		return n.getRefersToFormula();
	}

	public RangeArea getFormulaRange(String formula) throws Exception {
		AreaReference area = new AreaReference(formula);
		CellReference first = area.getFirstCell();
		CellReference last = area.getLastCell();
		int index = first.getSheetName() == null ? sheet : wb.getSheetIndex(first.getSheetName());
		if (index < 0) {
			throw new Exception("No sheet for " + formula);
		}
		return new RangeArea(index, first.getRow(), first.getCol(), last.getRow(), last.getCol());
	}

	/** The comment on a cell of the current sheet, or null when it has none. */
	public CommentShape getComment(int row, int col) throws Exception {
		HSSFComment comment = current().getCellComment(row, col);
		return comment == null ? null : new CommentShape(sheet, row, col, comment);
	}

	public void removeComment(CommentShape comment) throws Exception {
		cell(wb.getSheetAt(comment.sheet), comment.row, comment.col).removeCellComment();
	}

	public void setText(int row, int col, String text) throws Exception {
		cell(current(), row, col).setCellValue(text);
	}

	public void setFormula(int row, int col, String formula) throws Exception {
		cell(current(), row, col).setCellFormula(formula);
	}

	/** Selects a range of the current sheet, e.g. B7:F7. */
	public void setSelection(String range) throws Exception {
		selection = new AreaReference(range);
	}

	/**
	 * Fills the selection right from its first column: values are copied, formulas are copied with
	 * their relative column references moved along.
	 */
	public void editCopyRight() throws Exception {
		CellReference first = selection.getFirstCell();
		CellReference last = selection.getLastCell();
		for (int r = first.getRow(); r <= last.getRow(); r++) {
			HSSFRow row = current().getRow(r);
			HSSFCell src = row == null ? null : row.getCell(first.getCol());
			if (src == null) {
				continue;
			}
			for (int c = first.getCol() + 1; c <= last.getCol(); c++) {
				HSSFCell target = cell(current(), r, c);
				target.setCellStyle(src.getCellStyle());
				if (src.getCellType() == Cell.CELL_TYPE_FORMULA) {
					target.setCellFormula(moveColumns(src.getCellFormula(), c - first.getCol()));
				} else if (src.getCellType() == Cell.CELL_TYPE_NUMERIC) {
					target.setCellValue(src.getNumericCellValue());
				} else {
					target.setCellValue(src.getStringCellValue());
				}
			}
		}
	}

	private String moveColumns(String formula, int by) {
		Ptg[] ptgs = HSSFFormulaParser.parse(formula, wb);
		for (Ptg ptg : ptgs) {
			if (ptg instanceof RefPtgBase && ((RefPtgBase) ptg).isColRelative()) {
				((RefPtgBase) ptg).setColumn(((RefPtgBase) ptg).getColumn() + by);
			} else if (ptg instanceof AreaPtgBase) {
				AreaPtgBase area = (AreaPtgBase) ptg;
				if (area.isFirstColRelative()) {
					area.setFirstColumn(area.getFirstColumn() + by);
				}
				if (area.isLastColRelative()) {
					area.setLastColumn(area.getLastColumn() + by);
				}
			}
		}
		return HSSFFormulaParser.toFormulaString(wb, ptgs);
	}

	/** A chart placed over the given column/row bounds of the current sheet. */
	public ChartShape addChart(double left, double top, double right, double bottom) throws Exception {
		ChartShape chart = new ChartShape(sheet, left, top, right, bottom);
		charts.add(chart);
		return chart;
	}

	public int getChartCount() throws Exception {
		return charts.size();
	}

	public ChartShape getChart(int index) throws Exception {
		return charts.get(index);
	}

	private HSSFSheet current() {
		return wb.getSheetAt(sheet);
	}

	private static HSSFCell cell(HSSFSheet s, int row, int col) {
		HSSFRow r = s.getRow(row);
		if (r == null) {
			r = s.createRow(row);
		}
		HSSFCell c = r.getCell(col);
		return c == null ? r.createCell(col) : c;
	}
}
