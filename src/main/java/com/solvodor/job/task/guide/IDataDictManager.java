package com.solvodor.job.task.guide;

import java.util.Map;

/**
 * Looks up a data item's column info and builds its input-field definition string.
 */
public interface IDataDictManager {
	Map getDataItem(String tableCol);
	String getInputFieldDefine(Map colInfo, String formName, String value);
}
