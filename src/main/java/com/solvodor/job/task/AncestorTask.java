/*
 * Base Ant task that, at init, fetches a Scheduler from the project reference named "scheduler"
 * and lets subclasses run SQL through a JdbcTemplate over a DataSource bean looked up by name, or
 * copy a map into user properties. init must run first, because these helpers read the project and
 * scheduler fields it fills.
 */
package com.solvodor.job.task;

import com.solvodor.job.Scheduler;
import com.solvodor.job.util.JobHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.springframework.jdbc.core.JdbcTemplate;

public class AncestorTask extends Task {
    
    protected Logger log = Logger.getLogger("Scheduler");
    
    protected Project project = null;
    protected Scheduler scheduler = null;
    
    @Override
    public void init(){
        project = getProject();
        scheduler = (Scheduler)project.getReference("scheduler");
    }
    
    @Override
    public void execute() throws BuildException {
        getProject().log(getProject().getReference("ds").toString());
    }
    
    protected List queryForList(String dataSource,String sql,Object[] args){
        // dataSource is a bean name resolved in scheduler.application, and each call builds a new
        // JdbcTemplate over it.
        DataSource ds = (DataSource)scheduler.application.getBean(dataSource);
        JdbcTemplate jt = new JdbcTemplate(ds);
        return JobHelper.queryForList(jt,sql,args);
    }
    
    protected int update(String dataSource,String sql,Object[] args){
        DataSource ds = (DataSource)scheduler.application.getBean(dataSource);
        JdbcTemplate jt = new JdbcTemplate(ds);
        return jt.update(sql,args);
    }
    
    protected void setPropertys(Map paraList) {
        Iterator keys = paraList.keySet().iterator();

        while (keys.hasNext()) {
            String name = (String) keys.next();
            Object obj = paraList.get(name);
            // A null value becomes an empty string and other values are trimmed, so every key of
            // the map is set as a user property.
            String value = (obj == null) ? "" : obj.toString().trim();
            project.setUserProperty(name, value);
        }
    }

    
}
