/*
 * Static helpers for HSSF sheets. Labels use bijective base 26, and the setters write through
 * getCell.
 */
package com.solvodor.job.task.excel;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;

/**
 * Excel 列标签与单元格赋值的工具方法
 */
public class ExcelUtils {

	/**
	 * 1 起的列号转成列标签: 1 为 A, 26 为 Z, 27 为 AA, 256 为 IV
	 */
	public static String getColumnLabel(int index) {
		StringBuffer label = new StringBuffer();
		// (n-1)%26 picks the last letter, then n becomes (n-1)/26. For 28: 27%26=1 gives B and
		// n=1, then 0 gives A, so the label is AB. Zero or a negative index gives an empty string.
		for (int n = index; n > 0; n = (n - 1) / 26) {
			label.insert(0, (char) ('A' + (n - 1) % 26));
		}
		return label.toString();
	}

	/**
	 * 前 count 列的列标签, 第一个为 A
	 */
	public static String[] getColumnLabels(int count) {
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = getColumnLabel(i + 1);
		}
		return labels;
	}

	/**
	 * 写入文本, 单元格原有样式保留
	 */
	public static void setCellValue(HSSFRow row, int col, String value) {
		getCell(row, col).setCellValue(new HSSFRichTextString(value));
	}

	/**
	 * 写入数字, 单元格原有样式保留
	 */
	public static void setCellValue(HSSFRow row, int col, Double value) {
		// value must not be null, because unboxing a null Double throws NullPointerException.
		getCell(row, col).setCellValue(value.doubleValue());
	}

	private static HSSFCell getCell(HSSFRow row, int col) {
		// An existing cell is reused rather than replaced.
		HSSFCell cell = row.getCell(col);
		if (cell == null) {
			cell = row.createCell(col);
		}
		return cell;
	}
}
