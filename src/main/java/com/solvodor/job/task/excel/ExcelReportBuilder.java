/*
 * Fills an HSSF workbook read from a template, driven by the workbook's defined names. Each name
 * that starts with FLD or AVD and has a comment on its top-left cell holds a SQL query in that
 * comment. The query runs on the shared connection. For FLD, result rows are written into the
 * sheet from that cell; for AVD, a dropdown list validation is added over the named range. After a
 * name is handled, its comment is cleared and the name is removed from the workbook.
 * setDBConnection must be called before build. setProject is optional and enables ${...} property
 * expansion in the SQL.
 */
package com.solvodor.job.task.excel;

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
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddressList;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.tools.ant.Project;

public class ExcelReportBuilder {
	private static Logger logger = Logger
			.getLogger(ExcelReportBuilder.class);
	private Connection connection = null;
	private Project project = null;
	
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
			HSSFWorkbook outputWorkbook = new HSSFWorkbook(new POIFSFileSystem(sourceFile));
			processWorkbook(outputWorkbook);
			outputWorkbook.write(targetFile);
		}finally{

			targetFile.close();
			sourceFile.close();				
		}
	}	
	
	/**
	 * 处理excel的名称管理内容
	 * @param outputWorkbook
	 */
	public void processWorkbook(HSSFWorkbook outputWorkbook){
		// Keyed by the name's index so that removeName can be called with the original index
		// later. Names whose reference is "Error" or "#REF!" are left out.
		TreeMap<Integer, HSSFName> map = new TreeMap<Integer, HSSFName>();
		for (int i = outputWorkbook.getNumberOfNames() - 1; i >= 0; i-- ){
			HSSFName nameRange = outputWorkbook.getNameAt(i);			

			if (!nameRange.getReference().equals("Error")
					&& !nameRange.getReference().equals("#REF!")) {
				map.put(i,nameRange);
			}			
			
		}
		
		Object[] keys = map.keySet().toArray();
		// Names are handled from the highest index down. Removing name i can only renumber names
		// above i, and those have already been processed, so the indices still waiting stay valid.
		for (int i = keys.length - 1; i >= 0; i--) {	
			HSSFName nameRange = map.get(keys[i]);  
			// Each name gets its own try, so a failure is logged and the loop goes on with the
			// next name.
			try {
			// 错误引用排除掉
			if (!nameRange.getReference().equals("Error")
					&& !nameRange.getReference().equals("#REF!")) {
				// 根据名称的前三位处理相应的动作
				if (nameRange.getNameName().startsWith("FLD")
						|| nameRange.getNameName().startsWith("AVD")) {

					HSSFSheet sheet = outputWorkbook.getSheet(nameRange
							.getSheetName());
					// For a single-cell name, the first and last cell are the same cell.
					AreaReference ar = new AreaReference(nameRange.getReference());
					CellReference firstCell = ar.getFirstCell();
					CellReference lastCell = ar.getLastCell();					

					// Names without a comment on their top-left cell are skipped and keep their
					// defined name.
					HSSFComment comm = sheet.getCellComment(firstCell.getRow(),firstCell.getCol());
					if(comm!=null){
						String fillDefineInfo = comm.getString().getString();
						int colIndex = firstCell.getCol();
						// The cell is created if missing so that its comment can be cleared.
						HSSFCell cell = sheet.getRow(firstCell.getRow()).getCell(colIndex);
						if(cell == null){
							cell = sheet.getRow(firstCell.getRow()).createCell(colIndex);
						}
						// Clears the comment so the SQL definition does not appear in the
						// generated file.
						cell.setCellComment(null);
						// The first three characters of the name, "FLD" or "AVD", pick the fill
						// mode inside fillData.
						fillData(sheet, fillDefineInfo, firstCell.getRow(), firstCell.getCol(),
								lastCell.getRow(), lastCell.getCol(), nameRange.getNameName()
										.substring(0, 3));
						
						// This runs even if fillData failed, because fillData logs its errors
						// instead of throwing them.
						outputWorkbook.removeName((Integer) keys[i]);//移除该name
						
					}
					 									
				}
			}			
			}catch(Exception e){
				e.printStackTrace();
				logger.error(e);
			}
		}
	}
	
	private String getNameCellValue(HSSFSheet sheet,String name){
		return "";
	}
	
	/**
	 * 根据名称管理的定义填充数据内容或添加数据有效性检查
	 * @param sheet
	 * @param fillDefineInfo
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param fillType
	 */
	private void fillData(HSSFSheet sheet,
			String fillDefineInfo,
			int startRow,int startCol,int endRow,int endCol,String fillType
			){		
		// The SQL is the text after the last "sql=". For example, "list sql=select a,b from t"
		// gives "select a,b from t". Text without "sql=" is used whole.
		String sql = fillDefineInfo;
		if (sql.split("sql=").length > 0) {

			String[] s = sql.split("sql=");
			sql = s[s.length - 1];
		}
		boolean isInsert = false;
		Statement stmt = null;
		ResultSet rs = null;
		
		try{

			if(project!=null)
				sql = project.replaceProperties(sql);
			// The statement and result set are closed in the finally block; the connection stays
			// open for the caller.
			stmt = connection.createStatement();
			rs = stmt.executeQuery(sql); 

			if ("FLD".equals(fillType)) {

				fillList2Range(sheet, rs, startRow, startCol, endRow, endCol,
						isInsert);
			}else if ("AVD".equals(fillType)) {
				addValidationData(sheet, rs, startRow, startCol, endRow, endCol);
			}
			
			
		}catch(Exception e){
			logger.error(e);
			e.printStackTrace();
		}finally {
			closeDAOObject(rs);
			closeDAOObject(stmt);
		}		
	}
	
	/**
	 * Writes each result row into the next sheet row, starting at startRow, in columns startCol to
	 * startCol+colCount-1. Every value goes in as rich text from getString. endRow and endCol do
	 * not limit how much is written.
	 */
	private void fillList2Range(HSSFSheet sheet, ResultSet rs,
			int startRow,int startCol,int endRow,int endCol,boolean isInsert) throws SQLException {
		int colCount = rs.getMetaData().getColumnCount();
		int lastRowIndex = sheet.getLastRowNum();
		// Starts one above startRow because the index is incremented before each use, so the first
		// result row lands on startRow.
		int rowIndex = startRow - 1;
		HSSFRow row = null;
		HSSFCell cell = null;
		
		// index 0 holds the style of the first row, the following ones the styles of its cells
		List<HSSFCellStyle> firstRowStyles = new ArrayList<HSSFCellStyle>();
		while (rs.next()) {	

			rowIndex++;
			
			if (isInsert && rowIndex > startRow && startRow < lastRowIndex) {
				insertRow(sheet, startRow, 1);
			}
		
			row = sheet.getRow(rowIndex);
			if(row == null){
				// A newly created row takes the row style recorded from the first filled row.
				row = sheet.createRow(rowIndex);
				if (firstRowStyles.get(0) != null)
					row.setRowStyle(firstRowStyles.get(0));
			}else{
				// firstRowStyles is filled only while on startRow. Index 0 holds the row style,
				// then one cell style per column in order. With 3 columns, for example, the list
				// holds 4 styles.
				if (rowIndex == startRow ){
					firstRowStyles.add(row.getRowStyle());
				}
			}
			
			for (int i = 0; i < colCount; ++i) {
				cell = row.getCell(startCol + i);
                if(cell == null){
                    cell = row.createCell(startCol + i);
                    // A cell created below the first row copies the style of the same column in
                    // the first row, at list index i+1.
                    if (rowIndex > startRow) {
						cell.setCellStyle(firstRowStyles.get(i + 1));
    				}
                }
                
				if ((rowIndex == startRow )) {
					firstRowStyles.add(cell.getCellStyle());
				}
				// JDBC columns are 1-based, hence i+1.
				cell.setCellValue(new HSSFRichTextString(rs.getString(i+1)));
				
			}
		}
	}
	
	/**
	 * Shifts every row below startRow down by rows, keeping row heights. It then fills the opened
	 * rows with copies of the row above each one. For example, startRow 5 and rows 1 move rows 6
	 * and below down by one and make row 6 a copy of row 5.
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
	 * Only the first column of each result row becomes a list option. Every cell in the given
	 * rectangle gets the same dropdown.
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
        // CellRangeAddressList takes firstRow, lastRow, firstCol, lastCol, so the arguments are
        // passed in a different order than this method receives them.
        CellRangeAddressList  regions=new CellRangeAddressList(firstRow, endRow, firstCol, endCol );  
        return new HSSFDataValidation(regions, constraint);  
    } 
	
	/**
	 * Closes any Connection, Statement or ResultSet it is given. Null input is ignored, and
	 * exceptions from close are swallowed.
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
	
	public static void main(String[] args) {
	}



/**
 * @return the project
 */
public Project getProject() {
	return project;
}



/**
 * @param project the project to set
 */
public void setProject(Project project) {
	// Only when a project is set are ${...} references in the SQL expanded; ExcelReportBuildTask
	// sets it before calling build.
	this.project = project;
}


	
}
