/*
 * Stand-in for SmartXLS com.smartxls.CommentShape (commercial, not on Maven Central): a cell comment
 * of a POI HSSF sheet.
 */
package com.smartxls;

import org.apache.poi.hssf.usermodel.HSSFComment;

public class CommentShape {
	final int sheet, row, col;
	private final HSSFComment comment;

	CommentShape(int sheet, int row, int col, HSSFComment comment) {
		this.sheet = sheet;
		this.row = row;
		this.col = col;
		this.comment = comment;
	}

	public String getText() throws Exception {
		return comment.getString().getString();
	}
}
