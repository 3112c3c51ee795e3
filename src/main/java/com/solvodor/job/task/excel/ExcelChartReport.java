/*
 * Fills a SmartXLS template with database query results. build reads the template, runs
 * processWorkbook and writes the target; setDBConnection must be called first. processWorkbook
 * collects the ranges of defined names starting with FLD or AVD and orders them by sheet and
 * position. For each range it takes the SQL from the comment on the top-left cell, removes that
 * comment and lets fillData write the result rows from that cell onward. The POI helpers build row
 * copies and drop-down lists, and main exports the charts of a workbook as PNG images.
 */
package com.solvodor.job.task.excel;

import com.smartxls.ChartFormat;
import com.smartxls.ChartShape;
import com.smartxls.CommentShape;
import com.smartxls.RangeArea;
import com.smartxls.WorkBook;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.sf.jxls.util.Util;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.DVConstraint;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.util.CellRangeAddressList;

public class ExcelChartReport {
	/**
	 * The logger uses the category of ExcelReportBuilderForSmartXls, not this class.
	 */
	private static Logger logger = Logger.getLogger(ExcelReportBuilderForSmartXls.class);

	private Connection connection = null;
	
	/**
	 *
	 * Method Name:     setDBConnection 
	 * Description:     设置数据库连接
	 * @param          : 数据库连接对象
	 */
	public void setDBConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Method Name:     build
	 * Description:     根据Excel模板生成报表
	 * @param          : excel模板.xls
	 * @param          : 生成的报表名.xls
	 */
	public void build(String template,String target) throws Exception {
		logger.info("Start build report: " + template);

		// Checked before any file is opened, so a missing connection leaves the target untouched.
		if (connection == null) {
			throw new Exception("Database Connection is null!");
		}

		FileInputStream sourceFile = new FileInputStream(template);
		// The target is created or truncated before the template is read.
		FileOutputStream targetFile = new FileOutputStream(target);
		try {
			WorkBook workbook = new WorkBook();
			workbook.read(sourceFile);
			processWorkbook(workbook);
			workbook.write(targetFile);
			
		} finally {
			targetFile.close();
			sourceFile.close();
		}
	}
	
	
	
	public void processWorkbook(WorkBook workbook){
		
		TreeMap<Long, RangeArea> map = new TreeMap<Long, RangeArea>();		
		// A failure on one name is printed and only that name is skipped.
		for (int i = workbook.getDefinedNameCount(); i >= 1; i--) {
			String name = null;			
			try {
				name= workbook.getDefinedName(i);
				if (name.startsWith("FLD") || name.startsWith("AVD")){
						RangeArea area = workbook.getFormulaRange(workbook.getDefinedName(name));
						workbook.setSheet(area.getSheet());
						// The key sorts by sheet, then row, then column, as long as columns stay below
						// 10000; row 5, column 2 of the first sheet gives 50002. Two names starting on
						// the same cell of the same sheet keep only the last one put.
						map.put(area.getSheet() * 1000000000L + area.getRow1() * 10000 + area.getCol1(), area);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
					
		}	
		
		Object[] keys = map.keySet().toArray();	
		// Highest key first: later sheets go before earlier ones, and within a sheet lower rows go
		// before upper ones.
		for (int i = keys.length-1; i >= 0; i--) {
		    RangeArea area = map.get(keys[i]);
		    try{
		    	workbook.setSheet(area.getSheet());
				// Any exception here is logged and only this range is skipped.
				CommentShape comm = workbook.getComment(area.getRow1(), area.getCol1());
				String fillDefineInfo = comm.getText();
				// Removed before filling so the SQL text does not stay in the written report.
				workbook.removeComment(comm);
				// Every range, whether its name starts with FLD or AVD, is filled as a list here.
				fillData(workbook, area, fillDefineInfo, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),"FLD");
		    }catch(Exception e){
		    	e.printStackTrace();
		    	logger.error(e);
			}
		}

	}

	private void fillData(WorkBook workbook, RangeArea area,String fillDefineInfo, int startRow, int startCol, int endRow,
			int endCol, String fillType) {

		String sql = fillDefineInfo;
		// the SQL is the text after the last "sql=" in the cell comment
		if(sql.split("sql=").length>0){
			// Text with no sql= at all is used whole as the query; "title sql=select a,b from t"
			// gives "select a,b from t".
			String[] s = sql.split("sql=");
			sql = s[s.length-1];
		}
		boolean isInsert = false;

		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Query errors are logged, not thrown, and the result set and then the statement are
			// closed.
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql);
			if ("FLD".equals(fillType)) {
				fillList2Range(workbook, area, rs, isInsert);
			} else if ("AVD".equals(fillType)) {
			}

		} catch (Exception e) {
			logger.error(e);			
			e.printStackTrace();
		} finally {
			closeDAOObject(rs);
			closeDAOObject(stmt);
		}
	}

	private void fillList2Range(WorkBook workbook, RangeArea area, ResultSet rs, boolean isInsert) throws Exception {

		// Each record's columns go left to right from col1, so a three-column query into a range
		// starting at column 2 fills columns 2 to 4. row2 and col2 set no limit, so more records
		// than range rows spill below the range. All values are written as text, and a failing
		// cell is printed and skipped.
		int colCount = rs.getMetaData().getColumnCount();

		workbook.getLastRow();

		// rowIndex becomes row1 on the first record, so records land on row1, row1 + 1 and so on.
		int rowIndex = area.getRow1()-1;
		workbook.setSheet(area.getSheet());
		while (rs.next()) {
			rowIndex ++;
			for (int i = 0; i < colCount; i++) {
				try{
					workbook.setText(rowIndex, area.getCol1()+i, rs.getString(i + 1));
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	private void insertRow(HSSFSheet sheet,int startRow, int rows) {		
	    // Rows below startRow move down by rows and keep their heights. Each new row then copies
	    // the one above it, so all match the template row: with startRow 5 and rows 2, row 6
	    // copies 5 and row 7 copies 6.
	    sheet.shiftRows(startRow + 1, sheet.getLastRowNum(), rows,true,false);
	    for(int i=0;i<rows;i++){
	    	HSSFRow sourceRow = null;
			HSSFRow targetRow = null;
			sourceRow = sheet.getRow(startRow);
			startRow = startRow + 1;
			targetRow = sheet.createRow(startRow);
			Util.copyRow(sheet, sourceRow, targetRow);
	    }	    
	}

	private void addValidationData(HSSFSheet sheet, ResultSet rs, int startRow, int startCol, int endRow, int endCol)throws SQLException {
		List<String> textList = new ArrayList<String>();
		// The first column of every record becomes one choice of the list.
		while (rs.next()) {
			textList.add(rs.getString(1));
		}

		String[] texts = textList.toArray(new String[0]);
		// Indexes are cast to short, so values above 32767 wrap to negatives.
		sheet.addValidationData(getDataValidation((short)startRow, (short)startCol, (short)endRow, (short)endCol, texts));
	}

	private HSSFDataValidation getDataValidation(short firstRow, short firstCol, short endRow, short endCol, String[] textList) {
		DVConstraint constraint = DVConstraint.createExplicitListConstraint(textList);
		CellRangeAddressList regions = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
		return new HSSFDataValidation(regions, constraint);
	}

	/**
	 * Null and other types are ignored, and errors on close are swallowed.
	 */
	private void closeDAOObject(Object dao) {
		try {
			if (dao == null) {
				return;
			} else if (dao instanceof Connection) {
				((Connection) dao).close();
			} else if (dao instanceof Statement) {
				((Statement) dao).close();
			} else if (dao instanceof ResultSet) {
				((ResultSet) dao).close();
			}

		} catch (Exception e) {
		}
	}
	
	public static void main(String[] args) throws Exception {
	   test2();
    }

	public static  void test2() throws Exception{
		WorkBook workBook = new WorkBook();
		
		workBook.readXLSX("/Users/demo/Downloads/钉钉签到/钉钉签到报表(产品一部)20170801-20170801-1.xlsx");
		// Each chart is written to its own PNG, numbered from 0.
		for (int i=0; i<workBook.getChartCount(); i++){
			ChartShape chart = workBook.getChart(i);
			FileOutputStream out = new FileOutputStream("/Users/demo/Downloads/chart"+i+".png");
			chart.writeChartAsPNG(workBook, out);
			out.close();
		}
	}	
	public static  void test(){
		 WorkBook workBook = new WorkBook();
		 try{
			 
			// setting values
			 workBook.setText(0, 1, "Jan");
			 workBook.setText(0, 2, "Feb");
			 workBook.setText(0, 3, "Mar");
			 workBook.setText(0, 4, "Apr");
			 workBook.setText(0, 5, "Jun");

			 workBook.setText(1, 0, "Comfrey");
			 workBook.setText(2, 0, "Bananas");
			 workBook.setText(3, 0, "Papaya");
			 workBook.setText(4, 0, "Mango");
			 workBook.setText(5, 0, "Lilikoi");
			 for(int col = 1; col <= 5 ; col++){
					for(int row = 1; row <= 5 ; row++){
						workBook.setFormula(row, col, "RAND()");
					}
			 }
			 
			 workBook.setText(6, 0, "Total");
			 workBook.setFormula(6, 1, "SUM(B2:B6)");
			 // Fills B7:F7 from B7, so each column's total sums its own rows.
			 workBook.setSelection("B7:F7");
			 workBook.editCopyRight();

			 int left = 1;
			 int top = 7;
			 int right = 13;
			 int bottom = 31;
			 // Anchored from column 1, row 7 to column 13, row 31, below the Total row.
			 ChartShape chart = workBook.addChart(left, top, right, bottom);
				
			 // bind data series range with series titles

			 chart.setChartType(0);
			 // Data A1:F6 includes the month and fruit labels, which serve as series titles.
			 chart.setLinkRange("Sheet1!$a$1:$F$6", false);						
			 //set chart title 	
			 chart.setAxisTitle((short) 0, 0, "X-axis data");
			 chart.setAxisTitle((short) 1, 0, "Y-axis data");
			 chart.setSeriesName(0, "My Series number 1");
			 chart.setSeriesName(1, "My Series number 2");
			 chart.setSeriesName(2, "My Series number 3");
			 chart.setSeriesName(3, "My Series number 4");
			 chart.setSeriesName(4, "My Series number 5");

			 chart.setTitle("My Chart");		

			 //set plot area foreground color to red
			 ChartFormat chartFormat = chart.getPlotFormat(); 
			 chartFormat.setSolid();
			 chartFormat.setForeColor(java.awt.Color.red.getRGB());
			 chart.setPlotFormat(chartFormat);
		    
			 ChartFormat seriesformat = chart.getSeriesFormat(0);
			 seriesformat.setSolid();
			 seriesformat.setForeColor(java.awt.Color.BLUE.getRGB());
			 chart.setSeriesFormat(0, seriesformat);
		    
			 seriesformat = chart.getSeriesFormat(1);
			 seriesformat.setSolid();
			 seriesformat.setForeColor(java.awt.Color.RED.getRGB());
			 chart.setSeriesFormat(1, seriesformat);
				
			 //set title font size, underlined, text rotation for 90 degree
			 ChartFormat titleformat = chart.getTitleFormat();
			 titleformat.setFontSize(280);
			 titleformat.setFontUnderline(true);
			 titleformat.setTextRotation(90);
			 chart.setTitleFormat(titleformat);
			 workBook.writeXLSX("/Users/demo/Downloads/Chart.xlsx");
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
	}
}
