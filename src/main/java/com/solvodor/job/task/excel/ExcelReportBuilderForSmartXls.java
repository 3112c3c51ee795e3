/*
 * Runs the same comment-driven template fill as ExcelReportBuilder, but on a SmartXls WorkBook.
 * Defined names starting with FLD or AVD are collected, ordered by sheet and top-left cell, and
 * processed from last to first. For each one, the SQL is read from the comment on the top-left
 * cell, the comment is removed, the query runs on the shared connection, and each result row is
 * written as text starting at that cell. Every range, AVD ones included, is filled with values.
 * Defined names are kept, and no property expansion is applied to the SQL. setDBConnection must be
 * called before build, and the caller closes the connection.
 */
package com.solvodor.job.task.excel;

import com.smartxls.CommentShape;
import com.smartxls.RangeArea;
import com.smartxls.WorkBook;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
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

public class ExcelReportBuilderForSmartXls {
	private static Logger logger = Logger
			.getLogger(ExcelReportBuilderForSmartXls.class);
	private Connection connection = null;
	
	/**
	 * 设置连接
	 * @param connection
	 */
	public void setDBConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * 生成excel文件
	 * @param template excel模板文件路径
	 * @param target 待生成excel文件的路径
	 * @throws Exception
	 */
	public void build(String template,String target) throws Exception{
		logger.info("Start build report: " + template);
		if(connection == null)
			throw new Exception("Database Connection is null!");
		FileInputStream sourceFile = new FileInputStream(template);
		FileOutputStream targetFile = new FileOutputStream(target);
		try{
			
			WorkBook wb =new WorkBook(); 
			wb.read(sourceFile);
			processWorkbook(wb);
			wb.write(targetFile);
			
		}finally{

			targetFile.close();
			sourceFile.close();				
		}
	}	
	
	public void processWorkbook(WorkBook wb) {
		TreeMap<Long, RangeArea> map = new TreeMap<Long, RangeArea>();
		// Defined-name indexes are walked from getDefinedNameCount down to 1.
		for (int i = wb.getDefinedNameCount(); i >= 1; i--) {
			String name = null;
			try {
				name = wb.getDefinedName(i);

				if (name.startsWith("FLD") || name.startsWith("AVD")) {

					// getDefinedName(i) returns the name, and getDefinedName(name) returns its
					// formula text, which getFormulaRange turns into a range.
					RangeArea area = wb.getFormulaRange(wb
							.getDefinedName(name));

					// Ranges are keyed by sheet times 10^9 plus row times 10000 plus column, so a
					// top-left cell at row 3, column 2 of the first sheet gives 30002.
					wb.setSheet(area.getSheet());
					// ordered by position of the top-left cell
					map.put(area.getSheet() * 1000000000L + area.getRow1() * 10000 + area.getCol1(), area);

				}
			} catch (Exception e) {
				// A name that cannot be read or resolved is printed and skipped.
				e.printStackTrace();
			}

		}

		Object[] keys = map.keySet().toArray();
		// Ranges are filled from the highest key down, so later sheets and lower-right positions
		// come first.
		for (int i = keys.length - 1; i >= 0; i--) {
			RangeArea area = map.get(keys[i]);
			try {
				// getComment, removeComment and setText take no sheet argument, so the range's
				// sheet must be selected first.
				wb.setSheet(area.getSheet());
				CommentShape comm = wb.getComment(area.getRow1(),
						area.getCol1());

				// A range with no comment on its top-left cell fails here and is skipped through
				// the catch below.
				String fillDefineInfo = comm.getText();
				wb.removeComment(comm);// 动态域

				// "FLD" is passed for every range, so AVD ranges are filled with query values like
				// FLD ranges.
				fillData(wb, area, fillDefineInfo, area.getRow1(),
						area.getCol1(), area.getRow2(), area.getCol2(), "FLD");

			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	/**
	 * 根据名称管理的定义填充数据内容
	 * @param wb
	 * @param area
	 * @param fillDefineInfo
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param fillType
	 */
	private void fillData(WorkBook wb,RangeArea area,
			String fillDefineInfo,
			int startRow,int startCol,int endRow,int endCol,String fillType
			){		
		// The SQL is the text after the last "sql=". For example, "x sql=select 1" gives "select
		// 1".
		String sql = fillDefineInfo;
		if (sql.split("sql=").length > 0) {

			String[] s = sql.split("sql=");
			sql = s[s.length - 1];
		}
		boolean isInsert = false;
		Statement stmt = null;
		ResultSet rs = null;
		
		try{

			// The SQL runs exactly as written in the comment; no ${...} properties are expanded.
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql); 

			if ("FLD".equals(fillType)) {

				fillList2Range(wb, area,rs,isInsert);
			}else if ("AVD".equals(fillType)) {
				// data validation is not applied for SmartXls workbooks
			}

		} catch (Exception e) {
			logger.error(e);
			e.printStackTrace();
		} finally {
			closeDAOObject(rs);
			closeDAOObject(stmt);
		}
	}
	
	/**
	 * Writes column i of each result row to area column col1+i, starting at row1 and moving down
	 * one row per result row. The area's end row and column do not bound the output.
	 */
	private void fillList2Range(WorkBook wb, RangeArea area,ResultSet rs,
			boolean isInsert) throws Exception {
		int colCount = rs.getMetaData().getColumnCount();
		wb.getLastRow();
		int rowIndex = area.getRow1() - 1;
		
		wb.setSheet(area.getSheet());

		while (rs.next()) {

			rowIndex++;

			for (int i = 0; i < colCount; i++) {
				// Each cell has its own try, so one failing cell does not stop the rest of the
				// row.
				try {
					wb.setText(rowIndex, area.getCol1() + i,
							rs.getString(i + 1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Works on a POI HSSFSheet. It shifts the rows below startRow down and fills the opened rows
	 * with copies of the row above.
	 */
	private void insertRow(HSSFSheet sheet, int startRow, int rows) {
		sheet.shiftRows(startRow + 1, sheet.getLastRowNum(), rows, true, false);
		startRow++;
		for (int i = 0; i < rows; i++) {
			HSSFRow sourceRow = null;
			HSSFRow targetRow = null;
			sourceRow = sheet.getRow(startRow - 1);
			targetRow = sheet.createRow(startRow);
			Util.copyRow(sheet, sourceRow, targetRow);

			startRow++;
		}
	}
	
	/**
	 * Builds a dropdown from the first result column over the given rectangle of a POI sheet.
	 */
	private void addValidationData(HSSFSheet sheet, ResultSet rs,
			int startRow,int startCol, 
			int endRow,int endCol) throws SQLException{
		List textList = new ArrayList();
		while(rs.next()){
			textList.add(rs.getString(1));
		}
		
		
		String[] texts = (String[])textList.toArray(new String[0]);
		sheet.addValidationData(getDataValidation((short)startRow, (short)startCol, (short)endRow, (short)endCol, texts));
	}
	
	private HSSFDataValidation getDataValidation(short firstRow, short firstCol, short endRow, short endCol, String[] textList) {  
        
        DVConstraint constraint = DVConstraint.createExplicitListConstraint(textList);  
        CellRangeAddressList  regions=new CellRangeAddressList(firstRow, endRow, firstCol, endCol );  
        return new HSSFDataValidation(regions, constraint);  
    } 
	
	/**
	 * Closes any JDBC Connection, Statement or ResultSet. Null is ignored, and close errors are
	 * swallowed.
	 */
	private void closeDAOObject(Object dao) {
		try {
			if (dao == null) {
				return;
			}
			if (dao instanceof Connection) {
				((Connection) dao).close();
			} else if (dao instanceof Statement) {
				((Statement) dao).close();
			} else if (dao instanceof ResultSet) {
				((ResultSet) dao).close();
			}
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Builds the same template once with this class and once with ExcelReportBuilder on one
	 * connection, printing the elapsed milliseconds of each.
	 */
	public static void main(String[] args) throws Exception {
		Connection conn = null;
        Class.forName("com.mysql.jdbc.Driver");
        String url = "jdbc:mysql://localhost:3306/idmapdemo?useUnicode=true&characterEncoding=GBK";
        conn = DriverManager.getConnection(url, "root", "");
		
				
		long t = System.currentTimeMillis();
		ExcelReportBuilderForSmartXls e = new ExcelReportBuilderForSmartXls();
		e.setDBConnection(conn);
		e.build("d:\\xlsTemp.xls", "d:\\xlsTemp_ok.xls");	
		System.out.println(System.currentTimeMillis() - t);

		long t1 = System.currentTimeMillis();
		ExcelReportBuilder b = new ExcelReportBuilder();
		b.setDBConnection(conn);
		b.build("d:\\xlsTemp.xls", "d:\\xlsTemp_ok2.xls");	
		System.out.println(System.currentTimeMillis() - t1);
	}



}
