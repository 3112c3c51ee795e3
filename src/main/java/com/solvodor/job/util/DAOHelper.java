package com.solvodor.job.util;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/* 类名:DAOHelper
 * 功能描述:数据库访问辅助类
 */
public class DAOHelper {

	private static DAOHelper daoHelperInstance = null;

	/**
	 * Stays null after the no-arg constructor until init runs; every method below depends on it.
	 */
	private SqlSessionFactory sqlSessionFactory = null;

	public DAOHelper() {

	}
	public DAOHelper(String sqlMapConfig) throws IOException{
		Reader reader = Resources.getResourceAsReader(sqlMapConfig);
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
	}

	/**
	 * Replaces the environment on the already built factory, so init or the String constructor
	 * must have run first. Sessions opened afterwards use this data source with JDBC-managed
	 * commit and rollback.
	 */
	public void setDataSource(DataSource dataSource) {
		TransactionFactory trans = new JdbcTransactionFactory();
		Environment environment = new Environment("default", trans, dataSource);
		sqlSessionFactory.getConfiguration().setEnvironment(environment);
	}

	/**
	 * The first call loads config/sqlMapConfig.xml, and later calls return the same instance. The
	 * instance is published only after init succeeded.
	 */
	public static synchronized DAOHelper getInstance() throws IOException {
		if (daoHelperInstance == null) {
			DAOHelper helper = new DAOHelper();
			helper.init();
			daoHelperInstance = helper;
		}
		return daoHelperInstance;
	}

	public void init() throws IOException {
		String resource = "config/sqlMapConfig.xml";
		Reader reader = Resources.getResourceAsReader(resource);
		sqlSessionFactory = new SqlSessionFactoryBuilder().build(reader);
	}

	/**
	 * 执行查询操作，并将查询结果返回列表类型 <功能描述> queryForList
	 * 
	 * @param sqlId
	 *            查询语句名称
	 * @param queryParam
	 *            查询参数
	 * @return List
	 */
	public List queryForList(String sqlId, Object queryParam) {
		// On any exception the error is printed and rethrown, so callers can tell a failure from
		// no rows.
		List rst = new ArrayList();
		SqlSession session = sqlSessionFactory.openSession();
		try {
			rst = session.selectList(sqlId, queryParam);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			session.close();
		}
		return rst;
	}

	/**
	 * Uses the caller's session: it does not open, commit or close it, and exceptions reach the
	 * caller.
	 */
	public static List queryForList(SqlSession session, String sqlId, Object queryParam) {
		return session.selectList(sqlId, queryParam);
	}
	
	/**
	 * <功能描述> executeSql
	 * @param sqlId
	 * @param queryParam
	 * @return
	 */
	public int executeSql(String sqlId, Object queryParam) {
		// Commits on success and returns the affected row count. On any exception it rolls back
		// and returns -1, so -1 marks failure while 0 means no rows matched.
		SqlSession session = sqlSessionFactory.openSession();
		try {
			int rst = session.update(sqlId, queryParam);
			session.commit();
			return rst;
		} catch (Exception e) {
			session.rollback();
			System.out.println(e.getMessage());
		} finally {
			session.close();
		}
		return -1;
	}

	public static int executeSql(SqlSession session, String sqlId, Object queryParam){
		return session.update(sqlId, queryParam);
	}

	/**
	 * 执行查询操作，并将查询结果返回Map类型 <功能描述> queryForMap
	 * 
	 * @param sqlId
	 *            查询语句名称
	 * @param queryParam
	 *            查询参数
	 * @param keyField
	 *            作为Map key的字段名称
	 */
	public Map queryForMap(String sqlId, Object queryParam, String keyField){
		// Exceptions are not caught here, but the session is still closed. keyField names the
		// result property whose value becomes the map key.
		Map rst = new HashMap();
		SqlSession session = sqlSessionFactory.openSession();
		try {
			rst = session.selectMap(sqlId, queryParam, keyField);
		} finally {
			session.close();
		}
		return rst;
	}

	public static Map queryForMap(SqlSession session, String sqlId, Object queryParam, String keyField){
		return session.selectMap(sqlId, queryParam, keyField);
	}

	// 执行存储过程。
	public Map executeStpreProcedure(String sqlId, Object queryParam) {
		// OUT parameters are written back into queryParam. When it is a Map, that same map is
		// returned; otherwise an empty map is returned.
		Map rst = new HashMap();
		SqlSession session = sqlSessionFactory.openSession();
		try {
			session.selectOne(sqlId, queryParam);
			if (queryParam instanceof Map) {// 返回结果
				rst = (Map) queryParam;
			}
		} finally {
			session.close();
		}
		return rst;
	}

	public static Map executeStpreProcedure(SqlSession session, String sqlId, Object queryParam) {
		Map rst = new HashMap();
		session.selectOne(sqlId, queryParam);
		if (queryParam instanceof Map) {// 返回结果
			rst = (Map) queryParam;
		}
		return rst;
	}

	/**
	 * Runs the bound SQL over plain JDBC instead of a mapped result. Each "?" is bound in order by
	 * using its property name as a plain key into queryParam. Each row becomes {column 1, column
	 * 2}, with column 2 null for a one-column query and further columns ignored. The result is an
	 * empty array when there are no rows; an SQLException reaches the caller.
	 */
	public String[][] queryForKeyValue(String sqlId, Map queryParam) throws SQLException {

		String[][] rst = new String[][] {};
		MappedStatement ms = sqlSessionFactory.getConfiguration()
				.getMappedStatement(sqlId);
		// The SQL is bound before a session is opened, so dynamic SQL branches are decided by
		// queryParam alone.
		BoundSql bs = ms.getSqlSource().getBoundSql(queryParam);
		List<ParameterMapping> pm = bs.getParameterMappings();

		SqlSession session = sqlSessionFactory.openSession();
		try {
			Connection conn = null;
			PreparedStatement stam = null;
			ResultSet rs = null;

			try { // 绑定参数并执行查询
				conn = session.getConnection();
				stam = conn.prepareStatement(bs.getSql());
				for (int i = 0; i < pm.size(); i++) {
					String pName = pm.get(i).getProperty();
					stam.setObject(i + 1, queryParam.get(pName));
				}
				rs = stam.executeQuery();

				List<String[]> rstList = new ArrayList<String[]>();
				int colCount = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] colValue = new String[2];
					colValue[0] = rs.getString(1);
					if (colCount > 1) {
						colValue[1] = rs.getString(2);
					}
					rstList.add(colValue);
				}
				rst = rstList.toArray(new String[][] {});
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			} finally {
				// Only the result set and statement are closed here; the connection belongs to the
				// session and is released by session.close().
				closeDAOObject(rs);
				closeDAOObject(stam);
			}
		} finally {
			session.close();
		}

		return rst;
	}

	public String getSql(String sqlId) {
		return getSql(sqlId, null);
	}

	public String getSql(String sqlId, Map queryParam) {

		MappedStatement ms = sqlSessionFactory.getConfiguration()
				.getMappedStatement(sqlId);
		BoundSql bs = ms.getSqlSource().getBoundSql(queryParam);
		return bs.getSql();
	}

	/**
	 * Takes a connection straight from the data source, outside any session; the caller must close
	 * it, for example through closeDAOObject.
	 */
	public Connection getConnection() throws SQLException {
		return sqlSessionFactory.getConfiguration().getEnvironment()
				.getDataSource().getConnection();
	}

	/**
	 * All inserts share one session and are committed once at the end. A row that throws,
	 * including a non-HashMap element, is printed and skipped. rst therefore sums only the counts
	 * of inserts that did not throw.
	 */
	public int batchInsert(String sqlId, List rsList) {
		int rst = 0;
		SqlSession session = sqlSessionFactory.openSession();
		try {
			for (Iterator iterator = rsList.iterator(); iterator.hasNext();) {
				try {
					rst += session.insert(sqlId,(HashMap) iterator.next());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			session.commit();
		} catch (Exception ex) {
			// 事务处理失败
			session.rollback();
			ex.printStackTrace();
		} finally {
			session.close();
		}
		return rst;
	}
	
    /**
     * The caller owns this session and must commit and close it; it is meant for the static
     * helpers above.
     */
    public SqlSession getSession(){
        return sqlSessionFactory.openSession();
    }
	/* 功能描述：关闭数据对象 */
	public void closeDAOObject(Object dao) {
		try {
			if (dao == null)
				return;
			if (dao instanceof Connection) {
				((Connection) dao).close();
			} else if (dao instanceof Statement) {
				((Statement) dao).close();
			} else if (dao instanceof ResultSet) {
				((ResultSet) dao).close();
			}
		} catch (Exception ex) {
		}
	}
	
	/** 
	 * 实现方法 <功能描述> main
	 * @param args
	 */

	public static void main(String[] args) throws Exception {
	}

}
