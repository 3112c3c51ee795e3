/*
 * Stand-in for SmartXLS com.smartxls.RangeArea (commercial, not on Maven Central): a sheet index and
 * the bounds of a cell range, all counted from 0.
 */
package com.smartxls;

public class RangeArea {
	private final int sheet, row1, col1, row2, col2;

	RangeArea(int sheet, int row1, int col1, int row2, int col2) {
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	public int getSheet() {
		return sheet;
	}

	public int getRow1() {
		return row1;
	}

	public int getCol1() {
		return col1;
	}

	public int getRow2() {
		return row2;
	}

	public int getCol2() {
		return col2;
	}
}
