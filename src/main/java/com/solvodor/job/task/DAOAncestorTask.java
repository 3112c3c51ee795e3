/*
 * Each call opens its own SqlSession from the DAOHelper singleton and closes it in a finally
 * block, so no session is held between calls. queryForList only reads. update commits before the
 * session closes.
 */
package com.solvodor.job.task;

import com.solvodor.job.util.DAOHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.tools.ant.BuildException;

/**
 * Base for tasks that run MyBatis statements of config/sqlMapConfig.xml through DAOHelper.
 * Rows come back with lower-case keys; a failing statement throws (callers catch and log it).
 */
public class DAOAncestorTask extends AncestorTask {

	/**
	 * Each row is copied into a new HashMap under its lower-cased column name. If two columns
	 * differ only in case, one overwrites the other. An empty result gives an empty list.
	 */
	protected List queryForList(String statementId, Map params) {
		SqlSession session = getDAOHelper().getSession();
		try {
			List rows = DAOHelper.queryForList(session, statementId, params);
			List rst = new ArrayList();
			for (int i = 0; i < rows.size(); i++) {
				Map row = (Map) rows.get(i);
				Map m = new HashMap();
				for (Iterator it = row.keySet().iterator(); it.hasNext();) {
					String key = (String) it.next();
					m.put(key.toLowerCase(), row.get(key));
				}
				rst.add(m);
			}
			return rst;
		} finally {
			session.close();
		}
	}

	protected int update(String statementId, Map params) {
		SqlSession session = getDAOHelper().getSession();
		try {
			int rst = DAOHelper.executeSql(session, statementId, params);
			// The commit is reached only when executeSql returns. A failing statement therefore
			// closes the session with its change uncommitted.
			session.commit();
			return rst;
		} finally {
			session.close();
		}
	}

	private DAOHelper getDAOHelper() {
		try {
			return DAOHelper.getInstance();
		} catch (java.io.IOException e) {
			// The IOException becomes Ant's unchecked BuildException, so the subclasses' query
			// methods need no throws clause.
			throw new BuildException("config/sqlMapConfig.xml: " + e.getMessage(), e);
		}
	}
}
