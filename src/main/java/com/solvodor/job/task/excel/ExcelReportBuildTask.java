/*
 * Ant task that fills an Excel template with database query results and writes the result to a
 * target file. execute checks that template and target are set, gets a connection from
 * getDBConnection and passes it, together with the project, to an ExcelReportBuilder. The builder
 * then reads the template and writes the target. Any failure is logged and rethrown as a
 * BuildException, and the connection is closed whether or not the build succeeds.
 */
package com.solvodor.job.task.excel;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.JDBCTask;

public class ExcelReportBuildTask extends JDBCTask {

    /**
     * 蚂蚁任务的上下文对象.
     */
    protected Project project = null;

    private File template = null;
    private File target = null;
    /**
     * 数据源名字,如果为空,则默认为任务中的数据库
     */
    private String dataSource = null;

    /**
     * 获取数据库连接
     * 
     * @return 数据库连接
     * @throws BuildException
     */
    protected Connection getDBConnection() throws BuildException {
        try {
            // The named DataSource is used only if the name is non-blank and the project holds a
            // reference under it. Otherwise the connection comes from the JDBCTask attributes
            // (driver, url, userid, password).
            if (StringUtils.isNotBlank(dataSource) && getProject().getReference(dataSource) != null) {
                return ((DataSource) getProject().getReference(dataSource)).getConnection();
            } else {
                return getConnection();
            }
        } catch (Exception e) {
            log(e.getMessage(), Project.MSG_ERR);
            // Only the message is kept, so the original exception's stack trace is not passed on
            // to the caller.
            throw new BuildException(e.getMessage());
        }
    }

    public void execute() throws BuildException {

        // Stored before the build so that the catch block below can log through it.
        this.project = this.getProject();
        // 参数不能为空
        if (template == null || target == null) {
            throw new BuildException("parameter [template,target] don't null.");
        }

        ExcelReportBuilder excelReportBuilder = new ExcelReportBuilder();
        excelReportBuilder.setProject(getProject());
        Connection conn = null;
        // Failures while building are logged and fail the build. The connection is closed in every
        // case.
        try {
            conn = this.getDBConnection();
            // The builder uses this connection but does not close it; this task owns it and closes
            // it in the finally block.
            excelReportBuilder.setDBConnection(conn);

            excelReportBuilder.build(template.getPath(), target.getPath());
        } catch (Exception e) {
            project.log(e.getMessage(), Project.MSG_ERR);
            throw new BuildException(e);
        } finally {
            if (null != conn) {
                try {
                    // A failure while closing is ignored, so it cannot replace an earlier
                    // BuildException.
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public void setTemplate(File template) {
        this.template = template;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    /**
     * 设置数据源名字
     * 
     * @param dataSource 数据源名字
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public static void main(String[] args) {

    }

}
