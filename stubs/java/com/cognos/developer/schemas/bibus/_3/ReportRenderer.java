package com.cognos.developer.schemas.bibus._3;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.encoding.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Stand-in for the rendering of a Cognos 8 server (see README, Cognos report jobs): a report of the
 * content store is a table; each prompt that names a column keeps the rows whose value is one of the
 * prompt's use values. Output pages: HTML, singleXLS (HTML that Excel opens), XML as text; CSV and PDF
 * (iText) base64-encoded. A prompt without a value gives an HTML prompt page instead.
 */
class ReportRenderer {
	static String[] render(AuthoredReport r, ParameterValue[] parameters, String format) throws AxisFault {
		Map given = new HashMap();
		for (int i = 0; i < parameters.length; i++) {
			List uses = new ArrayList();
			ParmValueItem[] items = parameters[i].value;
			for (int j = 0; items != null && j < items.length; j++) {
				// Each item is cast to SimpleParmValueItem and only its use value is read, so a
				// range value item ends in a ClassCastException in this stub, while the report
				// server it imitates also takes range parameter values.
				uses.add(((SimpleParmValueItem) items[j]).use);
			}
			given.put(parameters[i].name, uses);
		}
		String title = r.defaultName.value;
		String[] header = r.lines[0].split("\\s*,\\s*");
		StringBuffer page = new StringBuffer();
		StringBuffer filter = new StringBuffer();
		for (int p = 0; p < r.prompts.length; p++) {
			if (!given.containsKey(r.prompts[p])) {
				page.append("<p><label>").append(esc(r.prompts[p])).append(" <input name=\"").append(esc(r.prompts[p])).append("\"/></label></p>");
			} else {
				filter.append(filter.length() > 0 ? "; " : "").append(r.prompts[p]).append(": ")
						.append(StringUtils.join((List) given.get(r.prompts[p]), ", "));
			}
		}
		if (page.length() > 0) {
			return new String[] { "<html><head><title>" + esc(title) + "</title></head><body><form>" + page + "</form></body></html>" };
		}
		List rows = new ArrayList();
		for (int i = 1; i < r.lines.length; i++) {
			String[] row = r.lines[i].split("\\s*,\\s*");
			boolean keep = true;
			for (int p = 0; p < r.prompts.length; p++) {
				int col = Arrays.asList(header).indexOf(r.prompts[p]);
				keep &= col < 0 || ((List) given.get(r.prompts[p])).contains(row[col]);
			}
			if (keep) {
				rows.add(row);
			}
		}
		if ("HTML".equals(format) || "singleXLS".equals(format)) {
			StringBuffer h = new StringBuffer("singleXLS".equals(format) ? "<html xmlns:x=\"urn:schemas-microsoft-com:office:excel\">" : "<html>");
			h.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><title>").append(esc(title))
					.append("</title></head><body><h1>").append(esc(title)).append("</h1><p>").append(esc(filter.toString()))
					.append("</p><table border=\"1\">").append(tr("th", header));
			for (int i = 0; i < rows.size(); i++) {
				h.append(tr("td", (String[]) rows.get(i)));
			}
			return new String[] { h.append("</table></body></html>").toString() };
		}
		if ("XML".equals(format)) {
			StringBuffer x = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><dataset name=\"").append(esc(title)).append("\"><metadata>");
			for (int c = 0; c < header.length; c++) {
				x.append("<item name=\"").append(esc(header[c])).append("\"/>");
			}
			x.append("</metadata><data>");
			for (int i = 0; i < rows.size(); i++) {
				x.append("<row>");
				String[] row = (String[]) rows.get(i);
				for (int c = 0; c < row.length; c++) {
					x.append("<value>").append(esc(row[c])).append("</value>");
				}
				x.append("</row>");
			}
			return new String[] { x.append("</data></dataset>").toString() };
		}
		try {
			if ("CSV".equals(format)) {
				StringBuffer c = new StringBuffer(StringUtils.join(header, ",")).append("\r\n");
				for (int i = 0; i < rows.size(); i++) {
					c.append(StringUtils.join((String[]) rows.get(i), ",")).append("\r\n");
				}
				return new String[] { Base64.encode(c.toString().getBytes("UTF-8")) };
			}
			if ("PDF".equals(format)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Document doc = new Document();
				PdfWriter.getInstance(doc, out);
				doc.open();
				doc.add(new Paragraph(title));
				doc.add(new Paragraph(filter.toString()));
				PdfPTable table = new PdfPTable(header.length);
				for (int c = 0; c < header.length; c++) {
					table.addCell(header[c]);
				}
				for (int i = 0; i < rows.size(); i++) {
					String[] row = (String[]) rows.get(i);
					for (int c = 0; c < row.length; c++) {
						table.addCell(row[c]);
					}
				}
				doc.add(table);
				doc.close();
				return new String[] { Base64.encode(out.toByteArray()) };
			}
		} catch (Exception e) {
			throw ContentStore.fault("Rendering " + format + " failed: " + e);
		}
		throw ContentStore.fault("Unsupported output format " + format + ".");
	}

	private static String tr(String cell, String[] values) {
		StringBuffer s = new StringBuffer("<tr>");
		for (int i = 0; i < values.length; i++) {
			s.append('<').append(cell).append('>').append(esc(values[i])).append("</").append(cell).append('>');
		}
		return s.append("</tr>").toString();
	}

	private static String esc(String s) {
		return StringEscapeUtils.escapeXml10(s);	// markup only: other characters stay as they are, as the server sends them
	}
}
