package com.solvodor.job.task;

import com.solvodor.job.util.DAOHelper;

import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;

/**
 * Base for tasks that run MyBatis statements of config/sqlMapConfig.xml through DAOHelper.
 */
public class DAOAncestorTask extends AncestorTask {

	protected List queryForList(String statementId, Map params) {
		return getDAOHelper().queryForList(statementId, params);
	}

	protected int update(String statementId, Map params) {
		return getDAOHelper().executeSql(statementId, params);
	}

	private DAOHelper getDAOHelper() {
		try {
			return DAOHelper.getInstance();
		} catch (java.io.IOException e) {
			throw new BuildException("config/sqlMapConfig.xml: " + e.getMessage(), e);
		}
	}
}
