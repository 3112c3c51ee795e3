/*
 * Runs an SQL script file against an H2 database through a JDBC connection pool, reading the file
 * as UTF-8 and expanding Ant ${} properties before execution. When refId is set, the pool is
 * stored in the project references on first use and reused by later runs with the same refId.
 * Without refId, a pool is created and disposed within each run. Errors are logged at error level
 * and never fail the build.
 */
package com.solvodor.job.task.h2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.sql.Connection;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

/**
 * h2数据源相关操作
 */
public class H2DataSourceTask extends Task
{
    /**
     * Points at an in-memory database served over TCP on port 10078, the same port H2ServerTask
     * listens on by default; DB_CLOSE_DELAY=-1 keeps the in-memory data after the last connection
     * closes.
     */
    private String url = "jdbc:h2:tcp://localhost:10078/mem:idmap;DB_CLOSE_DELAY=-1";

    private File script = null;

    private String user = "sa";

    private String password = "";

    /**
     * Name of the project reference holding a shared pool; null means a private pool per
     * execution.
     */
    private String refId = null;

    /**
     * Either the shared pool from the project references or a pool owned by this run.
     */
    private JdbcConnectionPool cp = null;

    /**
     * 执行数据库脚本
     */
    @Override
    public void execute()
    {
        try
        {
            // The first task with a given refId creates and registers the pool using its own
            // url/user/password; later tasks with that refId reuse it and ignore their own
            // connection settings.
            if (this.refId != null)
            {
                if (getProject().getReference(this.refId) != null)
                {
                    this.cp = (JdbcConnectionPool) getProject().getReference(this.refId);
                }
                else
                {
                    this.cp = JdbcConnectionPool.create(this.url, this.user, this.password);
                    getProject().addReference(this.refId, this.cp);
                }
            }
            else
            {
                this.cp = JdbcConnectionPool.create(this.url, this.user, this.password);
            }
            // The timer starts after the pool is obtained, so the logged duration covers
            // connecting, reading the file and running the script, in milliseconds.
            long t = System.currentTimeMillis();
            Connection conn = null;
            // With no script set, no connection is taken; the pool is still created and, without
            // refId, disposed.
            if (this.script != null)
            {
                try
                {
                    conn = this.cp.getConnection();
                    String sqls = FileUtils.readFileToString(this.script, "UTF-8");
                    // Expands ${name} references in the script from project properties before H2
                    // parses it.
                    sqls = getProject().replaceProperties(sqls);
                    StringReader reader = new StringReader(sqls);
                    RunScript.execute(conn, reader);
                    reader.close();
                }
                catch (FileNotFoundException e)
                {
                    // Script failures are caught here, not by the outer handler, so the close at
                    // the next block still runs for a connection already obtained.
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                }
                catch (Exception e)
                {
                    getProject().log(e.getMessage(), Project.MSG_ERR);
                }
            }
            if (conn != null)
            {
                // Returns the connection to the pool; done before any dispose below.
                conn.close();
            }
            // A shared pool stays open for later tasks using the same refId.
            if (this.refId == null)
            {
                this.cp.dispose();
            }
            if (this.script != null)
            {
                getProject().log("exec [" + this.script.getAbsolutePath() + "] used: "
                    + (System.currentTimeMillis() - t));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            getProject().log(e.getMessage(), Project.MSG_ERR);
        }
    }

    /**
     * @return 返回 user
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     * @param user 要设置的 user
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return 返回 url
     */
    public String getUrl()
    {
        return this.url;
    }

    /**
     * @param url 要设置的 url
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * @return 返回 script
     */
    public File getScript()
    {
        return this.script;
    }

    /**
     * 设置脚本文件路径
     * @param script script
     */
    public void setScript(File script)
    {
        this.script = script;
    }

    /**
     * @return 返回 password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * @param password 要设置的 password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @return 返回 refId
     */
    public String getRefId()
    {
        return this.refId;
    }

    /**
     * @param refId 要设置的 refId
     */
    public void setRefId(String refId)
    {
        this.refId = refId;
    }
}
