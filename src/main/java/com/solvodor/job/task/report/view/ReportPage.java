/*
 * Looks up the reports for an operator by running a configured SQL with the operator id as its
 * only bound argument, and fetches prompt HTML for a report from the ReportPromptCache. The
 * JdbcTemplate, the cache and the SQL are injected through setters and must be set before those
 * calls.
 */
package com.solvodor.job.task.report.view;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class ReportPage
{
    private String rptTypeSql="";
    private JdbcTemplate jdbcTemplate=null;
    private ReportPromptCache reportPromptCache=null;

    public ReportPage()
    {

    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate=jdbcTemplate;
    }

    public JdbcTemplate getJdbcTemplate()
    {
        return jdbcTemplate;
    }

    public void setReportPromptCache(ReportPromptCache reportPromptCache)
    {
        this.reportPromptCache=reportPromptCache;
    }

    public ReportPromptCache getReportPromptCache()
    {
        return this.reportPromptCache;
    }

    public List getReportByType(String oprid)
    {
        // queryForList returns one column-name-to-value map for each row.
        return getJdbcTemplate().queryForList(rptTypeSql,new Object[]{oprid});
    }

    public String getPromptHTML (String rptid)
    {
        ReportPromptCache promptCache=this.getReportPromptCache();
        return promptCache.getPromptMsg(rptid);
    }

    public String getAnalysisPrompt (String rptid)
    {
        ReportPromptCache promptCache=this.getReportPromptCache();
        return promptCache.getAnalysisPromptMsg(rptid);
    }

    public String getRptTypeSql()
    {
        return rptTypeSql;
    }

    public void setRptTypeSql(String rptTypeSql)
    {
        this.rptTypeSql=rptTypeSql;
    }
}
