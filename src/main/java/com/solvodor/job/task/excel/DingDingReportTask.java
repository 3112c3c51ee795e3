/*
 * Ant task that handles each data row of the first sheet of an .xls workbook. It finds the known
 * place nearest to the row's latitude and longitude and writes the place name and the distance in
 * metres into two other columns. Known places live in the static addrMap, keyed by "lat,lng" text:
 * execute fills it from prefixed Ant user properties, while main fills it from a place workbook.
 * getAddress scans every entry with the great-circle formula in getDistance. main is a standalone
 * jxl run over fixed columns.
 */
package com.solvodor.job.task.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.format.CellFormat;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class DingDingReportTask extends Task {

	 
	private String file = "";
	private String to = "";
	private String prefix = "LL";
	/**
	 * Zero-based column indexes read as latitude and longitude; addr and dis are the columns
	 * written, and startRow is the zero-based first data row.
	 */
	private int lat = 8;
	private int lng = 7;
	private int addr = 3;
	private int dis = 4;
	private int startRow = 3;
	public  DingDingReportTask(){
		
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String toFile) {
		this.to = toFile;
	}
	public int getLat() {
		return lat;
	}
	public void setLat(int lat) {
		this.lat = lat;
	}
	public int getLng() {
		return lng;
	}
	public void setLng(int lng) {
		this.lng = lng;
	}
	public int getAddr() {
		return addr;
	}
	public void setAddr(int addr) {
		this.addr = addr;
	}
	public int getDis() {
		return dis;
	}
	public void setDis(int dis) {
		this.dis = dis;
	}
	public int getStartRow() {
		return startRow;
	}
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}
	 
	@Override
	public void execute(){
		initAddressList();
		// read
		FileInputStream is  = null; 
		FileOutputStream os = null;
		try {
			
			HSSFWorkbook workbook = null;
			is = new FileInputStream(file);
			// With no target the source is overwritten; this works because the whole workbook is
			// loaded before the output is opened.
			if(to==null || to.isEmpty())to = file;
		
			workbook = new HSSFWorkbook(is);	
			HSSFSheet sheet = workbook.getSheetAt(0);
			
			for(int r = startRow ;r <= sheet.getLastRowNum();r++){
				if(sheet.getRow(r) == null)continue;// 空行没有HSSFRow，跳过，后面的行照写
				// Coordinates must be text cells: a numeric or missing cell throws, and any
				// exception fails the build.
				double _lng = Double.valueOf(sheet.getRow(r).getCell(lng).getRichStringCellValue().getString()) ;
				double _lat = Double.valueOf(sheet.getRow(r).getCell(lat).getRichStringCellValue().getString()) ;
				String _addr = getAddress(_lat,_lng);
				// An empty answer, as when addrMap is empty, leaves the row unchanged.
				if(_addr.length()>0){
					// The second piece is taken as the distance, so place names must not hold a
					// comma.
					String[] as = _addr.split(",");
					HSSFRow row = sheet.getRow(r);
					ExcelUtils.setCellValue(row , addr,  as[0]);
					ExcelUtils.setCellValue(row , dis,  Double.valueOf(as[1]));
				}
				
			}
			os = new FileOutputStream(to);
			workbook.write(os);
							
		} catch (Exception e) {
			// Errors fail the build.
			throw new BuildException(e);
		}finally{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	public void initAddressList(){
		Hashtable<String, String> ps = getProject().getUserProperties();
		Enumeration<String> pName = ps.keys();
		while(pName.hasMoreElements()){
			String p = pName.nextElement();
			if(p.startsWith(this.prefix)){
				// Two characters are stripped, matching the default prefix LL: property
				// LL30.5,120.1 becomes key 30.5,120.1, with the property value as the place name.
				// addrMap is static, so entries persist between runs and a repeated key overwrites
				// the earlier one.
				addrMap.put(p.substring(2), getProject().getUserProperty(p));
			}
		}
	}
	
	public static void setAddrMap(Map<String, String> addrMap) {
		DingDingReportTask.addrMap = addrMap;
	}
	public static void main(String[] args){
		loadCustAddrCenter(args);
		Workbook workbook = null;
		String file    = "/Users/demo/Downloads/钉钉签到/钉钉签到报表(产品一部)20170801-20170804.xls";
		try {
			FileInputStream is = new FileInputStream(file);
			workbook = Workbook.getWorkbook(is);	
			Sheet sheet = workbook.getSheet(0);
			WritableWorkbook wb = Workbook.createWorkbook(new File(file+".ok.xls"), workbook);
			// Fixed layout: column 7 is longitude, column 8 is latitude, and data starts at row 3.
			// Results go to a copy named after the source with .ok.xls added.
			for(int r = 3 ;r < sheet.getRows();r++){
				double lng = Double.valueOf(sheet.getCell(7,r).getContents()) ;
				double lat = Double.valueOf(sheet.getCell(8,r).getContents()) ;
				String addr = getAddress(lat,lng);
				String name = sheet.getCell(0,r).getContents() ;
				
				System.out.println(name+": "+addr);
				String[] as = addr.split(",");
				setCell( wb.getSheet(0) ,3, r,as[0]);
				setCell( wb.getSheet(0) ,4, r,Double.valueOf(as[1]));
				
			}
			wb.write();
			wb.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(workbook != null){
				workbook.close();
			}
		}
	}
	public static void setCell(WritableSheet sheet,int col,int row,Object content)throws Exception{
		WritableCell cell = sheet.getWritableCell(col, row);
		// The replacement cell takes the old cell's format; content other than String or Double is
		// ignored.
		CellFormat cf = cell.getCellFormat();
		if(content instanceof String){
			Label lbl = new Label(col, row, content.toString()) ;
			lbl.setCellFormat(cf);
		    sheet.addCell(lbl);
		}else if(content instanceof Double){
			jxl.write.Number lbl = new jxl.write.Number(col, row,(Double) content ) ;
			lbl.setCellFormat(cf);
		    sheet.addCell(lbl);
		}
		
	}
	
	/**
	 * Earth radius in kilometres.
	 */
	private static double EARTH_RADIUS = 6378.137; 
    private static double rad(double d) 
   { 
      return d * Math.PI / 180.0; 
   }   
    public static double getDistance(double lat1,double lng1, double lat2, double lng2) 
   { 
      double radLat1 = rad(lat1); 
      double radLat2 = rad(lat2); 
      double a = radLat1 - radLat2; 
      double b = rad(lng1) - rad(lng2); 
      double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) + 
       Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2))); 
      s = s * EARTH_RADIUS; 
      // Kilometres are rounded to four decimals before conversion, giving 0.1 m steps. For points
      // 0.01 degree of latitude apart, s is about 1.11319 km, rounds to 1.1132 and is returned as
      // about 1113.2 m.
      s = Math.round(s * 10000.0) / 10000.0; 
      s= s * 1000;
      return s; 
   } 
    
    public static Map<String, String> addrMap =new HashMap<>();
    public static void loadCustAddrCenter(String[] args){
		Workbook workbook = null;
		String file    = "/Users/demo/Downloads/钉钉签到/客户地址表.xls";
		try {
			FileInputStream is = new FileInputStream(file);
			workbook = Workbook.getWorkbook(is);	
			Sheet sheet = workbook.getSheet(0);
			// Row 0 is skipped as a header; column 0 holds the "lat,lng" key and column 1 the
			// place name. Errors are printed, not thrown, keeping whatever was loaded so far.
			for(int r = 1 ;r < sheet.getRows();r++){
				
				addrMap.put(sheet.getCell(0,r).getContents(),  sheet.getCell(1,r).getContents());
				System.out.println(r+": "+sheet.getCell(1,r).getContents());
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(workbook != null){
				workbook.close();
			}
		}
    }
  
  /**
   * @return String : 位置，距离
   */
    public static String getAddress(double lat,double lng){
    	String rst = "";
    	double di = Double.MAX_VALUE;
    	for(Map.Entry<String, String> entry:addrMap.entrySet()){
    		String[] key = entry.getKey().split(",");
    		double la1 = Double.parseDouble(key[0]);
    		double ln1 = Double.parseDouble(key[1]);
    		double dis = getDistance(lat, lng,la1,ln1);
    		// Strict less-than keeps the first entry met on a tie, and HashMap order decides which
    		// that is. The result is the name plus rounded metres, such as Depot,1113. Keys not in
    		// "lat,lng" form throw NumberFormatException.
    		if(dis < di){
    			di = dis;
    			rst = entry.getValue()+","+Math.round(dis);
    		}
    	}
    	return rst;
    }
	 
	
	
}
