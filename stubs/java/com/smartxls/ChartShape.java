/*
 * Stand-in for SmartXLS com.smartxls.ChartShape (commercial, not on Maven Central): a chart's type,
 * data range, titles, series names and formats, held on the WorkBook (POI 3.9 cannot write a new
 * chart into an .xls). Rendering a chart to PNG is done by no served package: writeChartAsPNG says so.
 */
package com.smartxls;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ChartShape {
	final int sheet;
	final double left, top, right, bottom;
	int chartType;
	String linkRange;
	boolean seriesInRows;
	String title;
	Map<Integer, String> axisTitles = new HashMap<Integer, String>();
	Map<Integer, String> seriesNames = new HashMap<Integer, String>();
	Map<Integer, ChartFormat> seriesFormats = new HashMap<Integer, ChartFormat>();
	ChartFormat plotFormat = new ChartFormat();
	ChartFormat titleFormat = new ChartFormat();

	ChartShape(int sheet, double left, double top, double right, double bottom) {
		this.sheet = sheet;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void setChartType(int type) throws Exception {
		chartType = type;
	}

	/** The data range, e.g. Sheet1!$A$1:$F$6; true when series are in rows. */
	public void setLinkRange(String range, boolean seriesInRows) throws Exception {
		linkRange = range;
		this.seriesInRows = seriesInRows;
	}

	public void setAxisTitle(short axis, int index, String text) throws Exception {
		axisTitles.put(axis * 100 + index, text);
	}

	public void setSeriesName(int series, String name) throws Exception {
		seriesNames.put(series, name);
	}

	public void setTitle(String title) throws Exception {
		this.title = title;
	}

	public ChartFormat getPlotFormat() throws Exception {
		return plotFormat.copy();
	}

	public void setPlotFormat(ChartFormat format) throws Exception {
		plotFormat = format.copy();
	}

	public ChartFormat getSeriesFormat(int series) throws Exception {
		ChartFormat f = seriesFormats.get(series);
		return f == null ? new ChartFormat() : f.copy();
	}

	public void setSeriesFormat(int series, ChartFormat format) throws Exception {
		seriesFormats.put(series, format.copy());
	}

	public ChartFormat getTitleFormat() throws Exception {
		return titleFormat.copy();
	}

	public void setTitleFormat(ChartFormat format) throws Exception {
		titleFormat = format.copy();
	}

	public void writeChartAsPNG(WorkBook book, OutputStream out) throws Exception {
		throw new UnsupportedOperationException("rendering a chart to PNG is not available in this stand-in");
	}
}
