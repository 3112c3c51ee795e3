/*
 * Writes a FreeMind mind map XML file built from a two-column keyword table read over JDBC.
 * execute opens a root node with the title, then addChilds walks the links recursively twice:
 * first from column a to b, with nodes placed on the left, then from b to a, with nodes placed on
 * the right. docSet is shared by both walks, so each keyword is expanded at most once. A keyword
 * already expanded on the left appears on the right as an empty node. Connections come from a
 * project-referenced DataSource when dataSource is set, otherwise from JDBCTask's own connection
 * settings.
 */
package com.solvodor.search.ant;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;
import org.springframework.jdbc.support.JdbcUtils;

public class BuildMapTask extends JDBCTask {

	private String file = "";

	private String sql = "";

	private String node = "";

	private String title = "";

	private String dataSource = "";

	public void setDataSource(String ds) {
		dataSource = ds;
	}

	public void setDS(String ds) {
		dataSource = ds;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void addText(String node) {
		this.node += node;
	}

	@Override
	public void execute() {

		// sql is only tested for blankness; a blank value ends the task without writing the file,
		// while the queries that run are fixed in addChilds.
		if (StringUtils.isBlank(sql))
			return;

		try {
			FileOutputStream fs = new FileOutputStream(file);
			StringBuffer buffer = new StringBuffer();
			// The root node is left open until both sides have been appended inside it; the title
			// is XML-escaped because it goes into an attribute.
			buffer
					.append("<map version=\"0.9.0\">"
							+ "<node ID=\"ID_1\" STYLE=\"bubble\" BACKGROUND_COLOR=\"#40E0D0\" TEXT=\""
							+ StringEscapeUtils.escapeXml10(title) + "\">");
			addChilds(title, buffer, "left");
			addChilds(title, buffer, "right");
			buffer.append("</node>" + "</map>");
			// The map has no XML declaration, so readers fall back to UTF-8, which is the encoding
			// written here.
			fs.write(buffer.toString().getBytes("UTF-8"));
			fs.close();
		} catch (Exception e) {
			// Any failure, including being unable to open the output file, fails the build.
			throw new BuildException(e);
		}

	}

	/**
	 * dataSource is a project reference id whose object is cast to javax.sql.DataSource.
	 */
	public Connection getDBConnection() throws Exception {
		Connection conn = null;
		if (StringUtils.isNotBlank(dataSource)) {
			DataSource ds = (DataSource) this.getProject().getReference(dataSource);
			conn = ds.getConnection();
		} else {
			conn = getConnection();
		}
		return conn;
	}

	private Hashtable<String, String> docSet = new Hashtable<String, String>();

	/**
	 * Each call opens and closes its own connection, so there is one connection per keyword
	 * expanded. A query error is printed and treated as having no children.
	 */
	public void addChilds(String str, StringBuffer buffer, String type) {
		Connection conn = null;
		PreparedStatement sm = null;
		ResultSet rs = null;
		List<String> list = new ArrayList<String>();
		try {
			conn = getDBConnection();
			if ("left".equals(type))
				sm = conn.prepareStatement("select b from keyword where a=?");
			else
				sm = conn.prepareStatement("select a from keyword where b=?");
			sm.setString(1, str);
			rs = sm.executeQuery();

			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(sm);
			JdbcUtils.closeConnection(conn);
		}

		// Each child node is always closed after its optional subtree, so the XML stays balanced
		// even when expansion is skipped.
		for (int i = 0; i < list.size(); i++) {
			buffer.append(getNode(list.get(i), "", type));
			String child = list.get(i);
			if (!this.docSet.containsKey(child)) {
				System.out.println(child);
				// mark before descending so cyclic keyword links terminate
				docSet.put(child, "");
				addChilds(child, buffer, type);
			}
			buffer.append("</node>");
		}

	}

	public String getNode(String title, String link, String type) {
		return "<node POSITION=\"" + type + "\" " + "STYLE=\"bubble\" " + "LINK=\""
				+ StringEscapeUtils.escapeXml10(link) + "\" " + "TEXT=\"" + StringEscapeUtils.escapeXml10(title) + "\">";
	}
}
