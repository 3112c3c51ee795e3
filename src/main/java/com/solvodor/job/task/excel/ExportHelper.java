/*
 * Writes the rows of a JDBC ResultSet to files as jxl Excel sheets, CSV, JSON lines or delimited
 * text. The static exoprt entry points choose a writer from the file name's extension. Each
 * doExport* method reads the cursor forward with next() and returns how many rows it consumed. The
 * XLS writers can stop early, after 65000 data rows or when used heap reaches the maximum, leaving
 * the cursor mid-stream for another call to continue. The CSV, JSON and file-name text writers can
 * split rows across several files keyed by a prefix of the first column.
 */
package com.solvodor.job.task.excel;

import com.alibaba.fastjson.JSONArray;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.CellView;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Border;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ExportHelper {

	/**
	 * Sentinel for "not parsed as a number" in writeToCellFormatted; a parsed value within 1e-7 of
	 * it is treated as unparsed.
	 */
	private static final double NON_NUMERIC = -0.99999;

	/**
	 * Exports to fileName by extension, then opens numbered sibling files while the cursor still
	 * has rows left. recCount is the first call's count, and requiring it to be positive keeps an
	 * empty result set, for which isAfterLast is false, from looping. Only the XLS path returns
	 * before reaching the end; the text paths read until next() is false.
	 */
	public static void exoprt(ResultSet resultSet, String fileName, String sql) throws Exception {
		ExportHelper exportHelper = new ExportHelper();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(fileName));
			String type = FilenameUtils.getExtension(fileName);
			long recCount = exportHelper.doExport(resultSet, type, fos, sql);
			// 如果超长
			int j = 0;
			while ((!resultSet.isAfterLast()) && recCount > 0) {
				j++;
				// The previous file's stream is closed before the next file is opened. The XLS
				// writer has already closed it when stopping early, and closeQuietly swallows any
				// error from closing it again.
				IOUtils.closeQuietly(fos);
				fos = null;
				// Drops the last four characters of the name, the dot and a three-letter
				// extension: "out.xls" with j = 2 gives "out(2).xls".
				String f = fileName.substring(0, fileName.length() - 4) + "(" + j + ")" + "." + type;
				fos = new FileOutputStream(new File(f));
				// Each continuation call writes a new header row and goes on from the current
				// cursor position.
				exportHelper.doExport(resultSet, type, fos, sql);
			}
		} finally {
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Dispatches on the extension, ignoring case. "xls" goes to the workbook writer, "csv" to
	 * comma-separated text with double-quote quoting, and any other extension to tab-separated
	 * unquoted text. Both text forms write a header, and both use an empty nullString, so SQL NULL
	 * becomes an empty field.
	 */
	public long doExport(ResultSet resultSet, String type, OutputStream outputStream, String sql) throws Exception {
		if ("xls".equalsIgnoreCase(type)) {
			return doExportXLS(resultSet, outputStream, sql);
		}
		if ("csv".equalsIgnoreCase(type)) {
			return doExportText(resultSet, outputStream, ",", "\n", "\"", "", true);
		}
		return doExportText(resultSet, outputStream, "\t", "\n", "", "", true);
	}

    /**
     * 导出CSV
     */
    public long doExportCSV(ResultSet resultSet, String fileName, String nullString,
                            boolean isExportHeader, int prifixLength) throws Exception {
        // Writes GBK-encoded CSV through opencsv. A row whose first column is longer than
        // prifixLength goes to fileName with "@{prifix}" replaced by that column's first
        // prifixLength characters. Other rows, and every row when prifixLength is 0 or less, go to
        // fileName itself under the "_default_" key. Example: prifixLength 2, first column
        // "AB123", "data_@{prifix}.csv" gives "data_AB.csv".
        CSVWriter writer = null;
        ResultSetMetaData md = resultSet.getMetaData();
        int colCount = md.getColumnCount();
        // Holds nulls when isExportHeader is false, but in that case it is never written.
        String[] header = new String[colCount];
        if (isExportHeader) {
            for (int i = 1; i <= colCount; i++) {
                String col = md.getColumnName(i);
                if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                    col = md.getColumnLabel(i);
                }
                header[i - 1] = col;
            }
        }
        long recCount = 0;
        // Keeps one open writer per prefix until the last row, so many distinct prefixes mean many
        // files open at once.
        Map<String, CSVWriter> fwMap = new HashMap<String, CSVWriter>();
        while (resultSet.next()) {
            String[] cols = new String[colCount];
            for (int i = 1; i <= colCount; i++) {
                String col = resultSet.getString(i);
                if (col == null) {
                    col = nullString;
                }
                cols[i - 1] = col;
            }
            // Reads the length of cols[0], so nullString must not be null when the first column
            // can be NULL.
            if (prifixLength > 0 && cols[0].length() > prifixLength) {
                String p = cols[0].substring(0, prifixLength);
                writer = fwMap.get(p);
                if (writer == null) {
                    String newFileName = StringUtils.replace(fileName, "@{prifix}", p);
                    // FileOutputStream opens in overwrite mode, so an existing file with this name
                    // is replaced.
                    OutputStreamWriter newOut = new OutputStreamWriter(new FileOutputStream(newFileName), Charset.forName("GBK"));
                    writer = new CSVWriter(newOut);
                    fwMap.put(p, writer);
                    if (isExportHeader) {
                        writer.writeNext(header);
                    }
                }
            } else {
                if (fwMap.get("_default_") == null) {
                    OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileName), Charset.forName("GBK"));
                    writer = new CSVWriter(out);
                    fwMap.put("_default_", writer);
                    if (isExportHeader) {
                        writer.writeNext(header);
                    }
                } else {
                    writer = fwMap.get("_default_");
                }
            }
            writer.writeNext(cols);
            recCount++;
            // Flushes only the writer that received this row.
            if (recCount % 1000 == 0) {
                writer.flush();
            }
        }
        // Closing each CSVWriter also closes the file stream under it.
        Iterator<String> it = fwMap.keySet().iterator();
        while (it.hasNext()) {
            CSVWriter fw = fwMap.get(it.next());
            fw.flush();
            fw.close();
        }
        return recCount;
    }

    /**
     * Non-static inner writer that emits each row as a fastjson array on its own line, e.g.
     * ["1","abc"] followed by "\n". Header rows are written the same way.
     */
    class JSONWriter extends OutputStreamWriter {
        public JSONWriter(OutputStream out, Charset cs) {
            super(out, cs);
        }

        /**
         * The bytes written depend on the charset given at construction.
         */
        public void writeNext(String[] args) throws Exception {
            JSONArray ja = new JSONArray();
            for (int i = 0; i < args.length; i++) {
                ja.add(args[i]);
            }
            write(ja.toString());
            write("\n");
        }
    };

    /**
     * 导出JSON
     */
    public long doExportJSON(ResultSet resultSet, String fileName, String nullString,
                             boolean isExportHeader, int prifixLength) throws Exception {
        // Routes rows to files by prefix just as doExportCSV does, but writes UTF-8 JSON lines.
        // Because JSONWriter is an inner class, its instances are created through this
        // ExportHelper.
        JSONWriter writer = null;
        ResultSetMetaData md = resultSet.getMetaData();
        int colCount = md.getColumnCount();
        String[] header = new String[colCount];
        if (isExportHeader) {
            for (int i = 1; i <= colCount; i++) {
                String col = md.getColumnName(i);
                if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                    col = md.getColumnLabel(i);
                }
                header[i - 1] = col;
            }
        }
        long recCount = 0;
        Map<String, JSONWriter> fwMap = new HashMap<String, JSONWriter>();
        while (resultSet.next()) {
            String[] cols = new String[colCount];
            for (int i = 1; i <= colCount; i++) {
                String col = resultSet.getString(i);
                if (col == null) {
                    col = nullString;
                }
                cols[i - 1] = col;
            }
            if (prifixLength > 0 && cols[0].length() > prifixLength) {
                String p = cols[0].substring(0, prifixLength);
                writer = fwMap.get(p);
                if (writer == null) {
                    String newFileName = StringUtils.replace(fileName, "@{prifix}", p);
                    writer = new JSONWriter(new FileOutputStream(newFileName), Charset.forName("UTF-8"));
                    fwMap.put(p, writer);
                    if (isExportHeader) {
                        writer.writeNext(header);
                    }
                }
            } else {
                if (fwMap.get("_default_") == null) {
                    writer = new JSONWriter(new FileOutputStream(fileName), Charset.forName("UTF-8"));
                    fwMap.put("_default_", writer);
                    if (isExportHeader) {
                        writer.writeNext(header);
                    }
                } else {
                    writer = fwMap.get("_default_");
                }
            }
            writer.writeNext(cols);
            recCount++;
            // Flushes every 1000 rows, only on the writer that received this row.
            if (recCount % 1000 == 0) {
                writer.flush();
            }
        }
        Iterator<String> it = fwMap.keySet().iterator();
        while (it.hasNext()) {
            JSONWriter fw = fwMap.get(it.next());
            fw.flush();
            fw.close();
        }
        return recCount;
    }

    /**
     * Routes on the file name's ending, ignoring case. ".csv" and ".json" ignore colDelimiter,
     * rowDelimiter and filedQuote. Any other name with a positive prifixLength goes to the
     * prefix-splitting text writer; otherwise all rows go to one file. Row counts are discarded,
     * and no numbered continuation files are made.
     */
    public static void exoprt(ResultSet resultSet, String fileName, String colDelimiter,
                              String rowDelimiter, String filedQuote, String nullString,
                              boolean isExportHeader, int prifixLength) throws Exception {
        ExportHelper exportHelper = new ExportHelper();
        if (fileName.toLowerCase().endsWith(".csv")) {
            exportHelper.doExportCSV(resultSet, fileName, nullString, isExportHeader, prifixLength);
            return;
        }
        if (fileName.toLowerCase().endsWith(".json")) {
            exportHelper.doExportJSON(resultSet, fileName, nullString, isExportHeader, prifixLength);
            return;
        }
        if (prifixLength > 0) {
            exportHelper.doExportText(resultSet, fileName, colDelimiter, rowDelimiter, filedQuote,
                    nullString, isExportHeader, prifixLength);
            return;
        }

        FileOutputStream fos = null;
        try {
            // Opens fileName in overwrite mode; the stream is closed here because doExportText
            // does not close it.
            fos = new FileOutputStream(new File(fileName));
            exportHelper.doExportText(resultSet, fos, colDelimiter, rowDelimiter, filedQuote,
                    nullString, isExportHeader);
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public long doExportText(ResultSet resultSet, String fileName, String colDelimiter,
                             String rowDelimiter, String filedQuote, String nullString,
                             boolean isExportHeader, int prifixLength) throws Exception {
        // Builds the header once in headerSB and writes it at the top of each prefix file when
        // that file is first opened.
        ResultSetMetaData md = resultSet.getMetaData();
        int colCount = md.getColumnCount();
        StringBuffer headerSB = new StringBuffer();
        if (isExportHeader) {
            for (int i = 1; i <= colCount; i++) {
                String col = md.getColumnName(i);
                if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                    col = md.getColumnLabel(i);
                }
                // Titles are wrapped in filedQuote as they are, so filedQuote must not be null
                // when a header is written; StringBuffer appends null as the text "null".
                headerSB.append(filedQuote);
                headerSB.append(col);
                headerSB.append(filedQuote);
                if (i < colCount) {
                    headerSB.append(colDelimiter);
                }
            }
            headerSB.append(rowDelimiter);
        }
        long recCount = 0;
        // Raw map from prefix string to its open FileWriter.
        Map fwMap = new HashMap();
        while (resultSet.next()) {
            StringBuffer sb = new StringBuffer();
            String first = null;
            for (int i = 1; i <= colCount; i++) {
                String col = resultSet.getString(i);
                if (col == null) {
                    col = nullString;
                }
                if (i == 1) {
                    first = col;
                }
                // replaceAll treats filedQuote as a regular expression and its doubled form as a
                // replacement, so filedQuote should hold no regex or "$"/"\" characters. With a
                // double quote, a"b becomes "a""b".
                if (filedQuote != null && filedQuote.length() > 0) {
                    sb.append(filedQuote);
                    sb.append(col.replaceAll(filedQuote, filedQuote + filedQuote));
                    sb.append(filedQuote);
                } else {
                    sb.append(col);
                }
                if (i < colCount) {
                    sb.append(colDelimiter);
                }
            }
            sb.append(rowDelimiter);
            if (sb.length() > prifixLength) {
                // The prefix is cut from the first column's value: "ABC" with prifixLength 2 gives AB.
                String p = StringUtils.left(first, prifixLength);
                FileWriter fw = (FileWriter) fwMap.get(p);
                if (fw == null) {
                    // Opened in append mode with the platform default charset, so repeated runs
                    // add to existing files, including another header.
                    fw = new FileWriter(StringUtils.replace(fileName, "@{prifix}", p), true);
                    if (isExportHeader) {
                        fw.write(headerSB.toString());
                    }
                    fwMap.put(p, fw);
                }
                fw.write(sb.toString());
            }

            // Counts every row read, whether or not it was written.
            recCount++;
        }
        Iterator it = fwMap.keySet().iterator();
        while (it.hasNext()) {
            FileWriter fw = (FileWriter) fwMap.get(it.next());
            fw.flush();
            fw.close();
        }
        return recCount;
    }

    public long doExportText(ResultSet resultSet, OutputStream outputStream, String colDelimiter,
                             String rowDelimiter, String filedQuote, String nullString,
                             boolean isExportHeader) throws Exception {
        // Buffers output in a StringBuffer and writes it every 1000 rows, then the remainder, with
        // the header in the first chunk. getBytes() uses the platform default charset. The stream
        // is neither flushed nor closed here, because the caller owns it.
        ResultSetMetaData md = resultSet.getMetaData();
        StringBuffer sb = new StringBuffer();
        int colCount = md.getColumnCount();
        if (isExportHeader) {
            for (int i = 1; i <= colCount; i++) {
                String col = md.getColumnName(i);
                if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                    col = md.getColumnLabel(i);
                }
                sb.append(filedQuote);
                sb.append(col);
                sb.append(filedQuote);
                if (i < colCount) {
                    sb.append(colDelimiter);
                }
            }
            sb.append(rowDelimiter);
        }
        long recCount = 0;
        while (resultSet.next()) {
            for (int i = 1; i <= colCount; i++) {
                String col = resultSet.getString(i);
                if (col == null) {
                    col = nullString;
                }
                if (filedQuote != null && filedQuote.length() > 0) {
                    sb.append(filedQuote);
                    sb.append(col.replaceAll(filedQuote, filedQuote + filedQuote));
                    sb.append(filedQuote);
                } else {
                    sb.append(col);
                }
                if (i < colCount) {
                    sb.append(colDelimiter);
                }
            }
            sb.append(rowDelimiter);

            recCount++;
            // With 2500 rows, the buffer is written after rows 1000 and 2000, and the last 500
            // rows at the end.
            if (recCount % 1000 == 0) {
                outputStream.write(sb.toString().getBytes());
                sb = new StringBuffer();
            }
        }
        outputStream.write(sb.toString().getBytes());
        return recCount;
    }

    public long doExportXLS(ResultSet resultSet, OutputStream outputStream, String sql)
            throws Exception {
        // Builds one Arial 10 format per column from the JDBC type name, ignoring case. Names
        // containing "char" or "text" are left-aligned, and names containing "date" or "time" are
        // centred. Everything else is right-aligned: VARCHAR goes left, TIMESTAMP centre and
        // INTEGER right.
        long rowCount = 0;
        ResultSetMetaData md = resultSet.getMetaData();
        String[] colTitles = new String[md.getColumnCount()];
        List<WritableCellFormat> cellFormats = new ArrayList<WritableCellFormat>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String col = md.getColumnName(i);
            if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                col = md.getColumnLabel(i);
            }
            colTitles[i - 1] = col;
            WritableCellFormat cellFormat = new WritableCellFormat();
            String type = md.getColumnTypeName(i);
            if (type.toLowerCase().indexOf("char") >= 0 || type.toLowerCase().indexOf("text") >= 0) {
                cellFormat.setAlignment(Alignment.LEFT);
            } else if (type.toLowerCase().indexOf("date") >= 0
                    || type.toLowerCase().indexOf("time") >= 0) {
                cellFormat.setAlignment(Alignment.CENTRE);
            } else {
                cellFormat.setAlignment(Alignment.RIGHT);
            }
            WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
            cellFormat.setFont(arial10font);
            cellFormats.add(cellFormat);
        }

        WritableWorkbook wb = null;
        WritableSheet sheet = null;
        boolean noFinished = false;
        try {
            wb = Workbook.createWorkbook(outputStream);
            // If sql contains "select" anywhere, in any case, data goes to a sheet "SQL Results"
            // and the statement text to cell A1 of a second sheet "SQL Statement". Otherwise sql
            // itself becomes the only sheet's name.
            if (sql.toLowerCase().contains("select")) {
                sheet = wb.createSheet("SQL Results", 0);
                WritableSheet sqlSheet = wb.createSheet("SQL Statement", 1);
                writeToCellAsText(sqlSheet, (short) 0, 0, sql, null);

                for (int i = 0; i < cellFormats.size(); i++) {
                    CellView cellView = new CellView();
                    cellView.setAutosize(true);
                    cellView.setFormat(cellFormats.get(i));
                    sheet.setColumnView(i + 1, cellView);
                }
            } else {
                sheet = wb.createSheet(sql, 0);
            }

            int rownum = 0;
            short cellnum = 0;
            // createXLSHeader returns 1 when there are titles, so data rows start at row 1, or at
            // row 0 when there are no columns.
            rownum = rownum + createXLSHeader(sheet, colTitles, rownum);
            while (resultSet.next()) {
                cellnum = 0;
                rowCount++;

                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value = resultSet.getString(i);
                    String type = md.getColumnTypeName(i);
                    // Type names containing "int" or starting with "dec" or "num", compared in
                    // lower case, go through writeToCellFormatted so they become number cells
                    // where they parse. All other types become text labels.
                    if ((type.toLowerCase().indexOf("int") >= 0)
                            || (type.toLowerCase().startsWith("dec"))
                            || (type.toLowerCase().startsWith("num"))) {
                        // cellnum equals i - 1 here because no column is skipped, so it indexes
                        // that column's format.
                        writeToCellFormatted(sheet, cellnum, rownum, value, cellFormats.get(cellnum));
                    } else {
                        writeToCellAsText(sheet, cellnum, rownum, value, cellFormats.get(cellnum));
                    }
                    cellnum++;
                }
                rownum++;

                // Every 1000 rows, used heap is taken as total minus free. Once it reaches
                // maxMemory, the method returns early with noFinished set.
                if (0 == rownum % 1000) {
                    Runtime r = Runtime.getRuntime();
                    long usedMem = (r.totalMemory() - r.freeMemory());
                    if (usedMem >= r.maxMemory()) {
                        System.out.println("Max memory [" + r.maxMemory()
                                + "] will be used, auto exec garbage collector.");
                        noFinished = true;
                        return rowCount;
                    }
                }
                // rownum counts the header too, so the return comes after 65000 data rows (rownum
                // 65001). The cursor stays on the last written row, so the next call's next()
                // moves to the following row.
                if (rownum > 65000) {
                    System.out.println("Excel [65000] rows will be used, auto extend more files.");
                    noFinished = true;
                    return rowCount;
                }
            }
        } finally {
            // Runs even on an exception. The workbook is always written and closed, and the stream
            // is flushed. The stream is closed only on an early stop; after a full export the
            // caller closes it.
            if (wb != null) {
                wb.write();
                wb.close();
                outputStream.flush();
                if (noFinished) {
                    outputStream.close();
                    Runtime.getRuntime().gc();
                }
            }
        }
        return rowCount;
    }

    private short createXLSHeader(WritableSheet sheet, String[] titlesColl, int rownum)
            throws WriteException {
        // Returns how many header rows were written, 0 or 1, and callers add this to rownum.
        if (titlesColl == null || titlesColl.length < 1) {
            return 0;
        }
        // Header cells get bold Courier 12 on pale blue, centred, with a thin grey border on all
        // sides.
        WritableCellFormat cellFormat = new WritableCellFormat();
        WritableFont headerFont = new WritableFont(WritableFont.COURIER, 12, WritableFont.BOLD);
        cellFormat.setBackground(Colour.PALE_BLUE);
        cellFormat.setAlignment(Alignment.CENTRE);
        cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_80);
        cellFormat.setFont(headerFont);
        for (int i = 0; i < titlesColl.length; i++) {
            writeToCellAsText(sheet, (short) i, rownum, titlesColl[i], cellFormat);
        }
        return 1;
    }

    private void writeToCellAsText(WritableSheet sheet, short cellnum, int rownum, String value,
                                   WritableCellFormat styleModifier)
            throws RowsExceededException, WriteException {
        // With a null format, the label keeps the sheet's default style.
        Label label = new Label(cellnum, rownum, value);
        if (styleModifier != null) {
            label.setCellFormat(styleModifier);
        }
        sheet.addCell(label);
    }

    private void writeToCellFormatted(WritableSheet sheet, short cellnum, int rownum, String value,
                                      WritableCellFormat styleModifier)
            throws RowsExceededException, WriteException {
        // First tries value as a plain double. A null value throws inside parseDouble, is caught,
        // and stays on the label path.
        double numeric = NON_NUMERIC;
        try {
            // 小数位可以匹配实际位数
            numeric = Double.parseDouble(value);
        } catch (Exception e) {
            numeric = NON_NUMERIC;
        }
        if (value == null) {
            numeric = NON_NUMERIC;
        }
        // 数字格式包含千位符，也转为数字
        else if (value.startsWith("$") || value.endsWith("%") || value.startsWith("($")) {
            value = StringUtils.replace(value, "$", "");
            value = StringUtils.replace(value, "%", "");
            value = StringUtils.replace(value, ",", "");
            value = StringUtils.replace(value, "(", "-");
            value = StringUtils.replace(value, ")", "");
            try {
                // 小数位可以匹配实际位数
                numeric = Double.parseDouble(value);
            } catch (Exception e) {
                numeric = NON_NUMERIC;
            }

        }
        // Compares with a tolerance rather than ==. Parsed values become jxl Number cells; others
        // become Labels.
        if (Math.abs(numeric - NON_NUMERIC) >= 0.0000001D) {
            jxl.write.Number number = new jxl.write.Number(cellnum, rownum, numeric);
            if (styleModifier != null) {
                number.setCellFormat(styleModifier);
            }
            sheet.addCell(number);
        } else {
            Label label = new Label(cellnum, rownum, value);
            if (styleModifier != null) {
                label.setCellFormat(styleModifier);
            }
            sheet.addCell(label);
        }
    }

    public long doExportXLS(ResultSet resultSet, String xlsFile, Map params) throws Exception {
        // Has two modes. When params holds "config", a list of maps with "dataIndex", "header" and
        // "align", titles and alignment come from the config entries whose dataIndex appears in
        // params "dataIdx", in config order. Otherwise they come from metadata, with the
        // upper-cased column names as the column filter. Either way, data columns are kept by
        // matching the upper-cased column name against that list.
        long rowCount = 0;
        ResultSetMetaData md = resultSet.getMetaData();
        String[] colTitles = new String[md.getColumnCount()];
        List cellFormats = new ArrayList();
        Object config = params.get("config");
        List validCol = new ArrayList();
        if (config != null) {
            List colsCfg = (List) config;
            validCol = (List) params.get("dataIdx");
            colTitles = new String[validCol.size()];
            int s = 0;
            for (int x = 0; x < colsCfg.size(); x++) {
                Map field = (Map) colsCfg.get(x);

                // Config entries not listed in dataIdx are skipped before any title or format is
                // built.
                if (validCol.contains(field.get("dataIndex"))) {
                    colTitles[s] = String.valueOf(field.get("header"));
                    s++;
                } else {
                    continue;
                }

                String align = String.valueOf(field.get("align"));
                WritableCellFormat cellFormat = new WritableCellFormat();
                if (align.equals("right")) {
                    cellFormat.setAlignment(Alignment.RIGHT);
                } else if (align.equals("center")) {
                    cellFormat.setAlignment(Alignment.CENTRE);
                } else {
                    cellFormat.setAlignment(Alignment.LEFT);
                }
                WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
                cellFormat.setFont(arial10font);
                cellFormats.add(cellFormat);
            }
        } else {
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String col = md.getColumnName(i);
                // The filter uses the upper-cased column name, taken before col may be replaced by
                // the label used as the title.
                validCol.add(col.toUpperCase());
                if (StringUtils.isNotBlank(md.getColumnLabel(i))) {
                    col = md.getColumnLabel(i);
                }
                colTitles[i - 1] = col;
                WritableCellFormat cellFormat = new WritableCellFormat();
                final int type = md.getColumnType(i);
                // Alignment comes from java.sql.Types codes: VARCHAR or CHAR go left, DATE centre,
                // and anything else right.
                if ((type == java.sql.Types.VARCHAR) || (type == java.sql.Types.CHAR)) {
                    cellFormat.setAlignment(Alignment.LEFT);
                } else if (type == java.sql.Types.DATE) {
                    cellFormat.setAlignment(Alignment.CENTRE);
                } else {
                    cellFormat.setAlignment(Alignment.RIGHT);
                }
                WritableFont arial10font = new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD);
                cellFormat.setFont(arial10font);
                cellFormats.add(cellFormat);
            }

        }

        WritableWorkbook wb = null;
        WritableSheet sheet = null;
        boolean noFinished = false;
        try {
            // A non-empty existing xlsFile is read and copied into a new workbook at xlsFile +
            // ".xls", so its sheets are kept and the new sheet goes last. Otherwise a fresh
            // workbook is created there.
            File targetFile = new File(xlsFile);
            if (targetFile.exists() && targetFile.length() > 0) {
                wb = Workbook.createWorkbook(new File(xlsFile + ".xls"), Workbook.getWorkbook(targetFile));
            } else {
                wb = Workbook.createWorkbook(new File(xlsFile + ".xls"));
            }

            // The default name counts the sheets already present: "Query Result 0" for a new
            // workbook, "Query Result 2" after two copied sheets.
            String sheetName = (String) params.get("sheet");
            if (sheetName == null) {
                sheetName = "Query Result " + wb.getNumberOfSheets();
            }
            sheet = wb.createSheet(sheetName, wb.getNumberOfSheets());

            int rownum = 0;
            short cellnum = 0;
            rownum = rownum + createXLSHeader(sheet, colTitles, rownum);
            while (resultSet.next()) {
                cellnum = 0;
                rowCount++;

                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String fieldName = md.getColumnName(i);
                    // Skipped columns do not advance cellnum, so the kept columns are packed to
                    // the left in result-set order.
                    if (!validCol.contains(fieldName.toUpperCase())) {
                        continue;
                    }
                    String value = resultSet.getString(i);
                    String type = md.getColumnTypeName(i);
                    // Here the type-name test is case-sensitive: only names containing lower-case
                    // "int" or starting with "dec" take the numeric path. Cells are written with
                    // no format.
                    if ((type.indexOf("int") >= 0) || (type.startsWith("dec"))) {
                        writeToCellFormatted(sheet, cellnum, rownum, value, null);
                    } else {
                        writeToCellAsText(sheet, cellnum, rownum, value, null);
                    }
                    cellnum++;
                }
                rownum++;

                // Uses the same heap check as the stream writer. The early return leaves the
                // remaining rows for a later call.
                if (0 == rownum % 1000) {
                    Runtime r = Runtime.getRuntime();
                    long usedMem = (r.totalMemory() - r.freeMemory());
                    if (usedMem >= r.maxMemory()) {
                        System.out.println("Max memory [" + r.maxMemory()
                                + "] will be used, auto exec garbage collector.");
                        noFinished = true;
                        return rowCount;
                    }
                }
                // Uses the same 65000-row limit counted with the header.
                if (rownum > 65000) {
                    System.out.println("Excel [65000] rows will be used, auto extend more files.");
                    noFinished = true;
                    return rowCount;
                }
            }
        } finally {
            if (wb != null) {
                // Writes the workbook to xlsFile + ".xls" before it is copied onto xlsFile.
                wb.write();
                wb.close();
                File tempFile = new File(xlsFile + ".xls");
                File targetFile = new File(xlsFile);
                // The result is copied over xlsFile. Because the existing workbook is copied in,
                // calling again with the same xlsFile adds the remaining rows as a new sheet.
                if (tempFile.exists()) {
                    FileUtils.copyFile(tempFile, targetFile);
                }
				// After an early stop, the method only requests a collection, because there is no
				// caller-supplied stream to close.
				if (noFinished) {
					Runtime.getRuntime().gc();
				}
			}
		}
		return rowCount;
	}

}
