/*
 * Stand-in for SmartXLS com.smartxls.ChartFormat (commercial, not on Maven Central): the fill and
 * font settings of a chart part, kept as values.
 */
package com.smartxls;

public class ChartFormat {
	boolean solid;
	int foreColor;
	int fontSize;
	boolean fontUnderline;
	int textRotation;

	public void setSolid() throws Exception {
		solid = true;
	}

	public void setForeColor(int rgb) throws Exception {
		foreColor = rgb;
	}

	public void setFontSize(int size) throws Exception {
		fontSize = size;
	}

	public void setFontUnderline(boolean underline) throws Exception {
		fontUnderline = underline;
	}

	public void setTextRotation(int degrees) throws Exception {
		textRotation = degrees;
	}

	ChartFormat copy() {
		ChartFormat f = new ChartFormat();
		f.solid = solid;
		f.foreColor = foreColor;
		f.fontSize = fontSize;
		f.fontUnderline = fontUnderline;
		f.textRotation = textRotation;
		return f;
	}
}
