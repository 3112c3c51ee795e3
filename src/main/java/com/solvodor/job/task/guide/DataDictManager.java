/*
 * Looks up one column's JDBC metadata from a dotted name and turns such a map into a JSON
 * input-field definition. getDataItem always returns a map with name. The metadata keys are added
 * only when a data source is set, the name contains a dot and the column is found.
 * getInputFieldDefine reads those keys plus an optional dd_refer map, so a map without metadata
 * still yields name, form, label and value.
 */
package com.solvodor.job.task.guide;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 数据字典：从数据库元数据读取 table.column 的字段信息，并生成输入项定义
 */
public class DataDictManager implements IDataDictManager {

	private Logger log = Logger.getLogger(DataDictManager.class);
	private DataSource dataSource;

	public DataDictManager(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * 字段信息：name, table_name, column_name, type_name, column_size, nullable, remarks
	 */
	public Map getDataItem(String tableCol) {
		Map rst = new HashMap();
		rst.put("name", tableCol);
		// The split is at the last dot, so "schema.orders.amount" gives table "schema.orders" and
		// column "amount". A name without a dot returns just name.
		int pos = tableCol.lastIndexOf(".");
		if (dataSource == null || pos < 0) {
			return rst;
		}
		Connection conn = null;
		try {
			conn = dataSource.getConnection();
			DatabaseMetaData meta = conn.getMetaData();
			String table = tableCol.substring(0, pos);
			String column = tableCol.substring(pos + 1);
			// Identifiers are folded to the case the database reports it stores so that getColumns
			// matches them. Mixed-case storage leaves them as given.
			if (meta.storesUpperCaseIdentifiers()) {
				table = table.toUpperCase();
				column = column.toUpperCase();
			} else if (meta.storesLowerCaseIdentifiers()) {
				table = table.toLowerCase();
				column = column.toLowerCase();
			}
			ResultSet rs = meta.getColumns(null, null, table, column);
			// Only the first matching row is read. table and column are passed as getColumns
			// patterns, where "_" and "%" act as wildcards.
			if (rs.next()) {
				rst.put("table_name", rs.getString("TABLE_NAME"));
				rst.put("column_name", rs.getString("COLUMN_NAME"));
				rst.put("type_name", rs.getString("TYPE_NAME"));
				rst.put("column_size", new Integer(rs.getInt("COLUMN_SIZE")));
				// Both columnNullable and columnNullableUnknown give true. Only columnNoNulls
				// gives false.
				rst.put("nullable", Boolean.valueOf(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
				rst.put("remarks", rs.getString("REMARKS"));
			}
			rs.close();
		} catch (Exception e) {
			// Any error is logged and the map built so far is returned, so the caller still gets
			// at least name.
			log.error("Read column " + tableCol + " error: " + e.getMessage());
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
		return rst;
	}

	/**
	 * 输入项定义（JSON）：name, form, label（字段注释，无则为名称）, value, maxLength, allowBlank, options（dd_refer 代码表）
	 */
	public String getInputFieldDefine(Map colInfo, String formName, String value) {
		JSONObject field = new JSONObject();
		String name = (String) colInfo.get("name");
		String remarks = (String) colInfo.get("remarks");
		field.put("name", name);
		field.put("form", formName);
		field.put("label", remarks == null || "".equals(remarks) ? name : remarks);
		field.put("value", value == null ? "" : value);
		// maxLength and allowBlank are omitted when the metadata lookup did not fill them.
		if (colInfo.get("column_size") != null) {
			field.put("maxLength", colInfo.get("column_size"));
		}
		if (colInfo.get("nullable") != null) {
			field.put("allowBlank", colInfo.get("nullable"));
		}
		Map refer = (Map) colInfo.get("dd_refer");
		if (refer != null) {
			JSONArray options = new JSONArray();
			// Each dd_refer entry becomes a two-element array [code, text], in the map's iteration
			// order.
			for (Iterator it = refer.keySet().iterator(); it.hasNext();) {
				Object key = it.next();
				JSONArray option = new JSONArray();
				option.add(key);
				option.add(refer.get(key));
				options.add(option);
			}
			field.put("options", options);
		}
		return field.toString();
	}
}
