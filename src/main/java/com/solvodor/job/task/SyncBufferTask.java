/*
 * Keeps the scheduler's in-memory buffers of parameters, tasks, dependencies and run history in
 * step with the database, in both directions. Each execute reads rows through queryForList and
 * merges them into the scheduler's Hashtables with updateHashtableValue. It then writes back
 * buffered entries that carry a "needUpdate" marker, removing the marker first. The static strings
 * last_update_time and will_update_time bound the window of rows fetched, and isFirstSync makes
 * the first run load fully and reset job state; all three are shared by every instance.
 */
package com.solvodor.job.task;

import com.solvodor.job.Scheduler;
import com.solvodor.job.util.DESHelper;
import com.solvodor.job.util.JobHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;

public class SyncBufferTask extends DAOAncestorTask {

    /**
     * Lower bound of the window passed to the history and dependency queries; it is replaced by
     * will_update_time at the end of each execute.
     */
    private static String last_update_time = "2008-07-10 12:00:00.000";
    /**
     * Upper bound of the window, set to the current time at the start of each execute and passed
     * to every query and update in this class.
     */
    private static String will_update_time = last_update_time;

    /**
     * Public and static, so other code can see whether the first full load has happened; execute
     * clears it after its first run.
     */
    public static boolean isFirstSync = true;

    public void execute() throws BuildException {
        // The steps run in this fixed order; each one logs a failed read and returns, so the
        // window still advances when a step could not read.
        will_update_time = JobHelper.getNowDate();
        updateParameters();
        updateTaskList();
        updateDepends();
        updateHistory();

        last_update_time = will_update_time;
        isFirstSync = false;
    }

    // 如果parent里面存在key,则用child里面的键值更新parent指定的键值（值为null时删除该键），不存在向parent加入键值对
    private Hashtable updateHashtableValue(Hashtable parent, String key, Map child) {
        // Returns the Hashtable now held in parent under key, so callers go on with the buffered
        // copy rather than the row. A new key gets a copy of child with nulls turned into ""; an
        // existing entry is merged key by key, and because Hashtable cannot hold null, a null in
        // child removes that key. Example: buffered {a=1,b=2} merged with {b=null,c=3} becomes
        // {a=1,c=3}.
        Hashtable rst = (Hashtable) parent.get(key);
        if (rst == null) {
            rst = getHashtableFromHashMap(child);
            parent.put(key, rst);
            return rst;
        }
        Iterator it = child.keySet().iterator();
        while (it.hasNext()) {
            Object id = it.next();
            Object val = child.get(id);
            if (val != null) {
                rst.put(id, val);
            } else {
                rst.remove(id);
            }
        }
        return rst;
    }

    private Hashtable getHashtableFromHashMap(Map map) {
        // Hashtable rejects null values, so nulls become "" first; the "" is written into the
        // passed map itself, which the iteration allows because only values of existing keys
        // change.
        Hashtable rst = new Hashtable();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if(map.get(obj)==null)map.put(obj, "");
        }
        rst.putAll(map);
        return rst;
    }

    // 将数据库中的任务信息同步到内存
    private void updateTaskList() {
        // The current time, formatted by JobHelper, is the "now" parameter of both task queries.
        String now = JobHelper.formatDate(new Date());
        List list, listForDelete;
        try {
            Map ps = new HashMap();
            ps.put("now", now);
            // On the first run job states are reset and temporary jobs and tasks deleted before
            // reading, so the buffer is built from the reset rows.
            if (isFirstSync) {
                // 清除状态
                this.update("initJobStatus", new HashMap());
                // 清除临时作业和任务
                this.update("deleteTempJob", new HashMap());
                ps.put("isFirstSync", "1");
            } else {
                ps.put("isFirstSync", "0");
            }
            // If either query fails the whole step stops and the buffer keeps its earlier tasks.
            list = this.queryForList("queryTasks", ps);
            listForDelete = this.queryForList("queryDeleteTasks", ps);
        } catch (Exception e) {
            log.error("Read task from db: " + e.getMessage());
            return;
        }

        // 更新任务至内存
        Map ps = new HashMap();
        // This map is reused for every update below, so keys such as taskId and job_id are
        // overwritten per row while keys set for earlier rows remain.
        ps.put("will_update_time", will_update_time);

        for (int i = 0; i < list.size(); i++) {
            Map task = (Map) list.get(i);
            String taskId = (String) task.get("task_id");
            // 如果任务处于非休眠状态，并且不在执行
            // 同时与shceduler中的任务不一致，将其状态重置为休眠
            // 否则，这里会一直处于执行状态
            Map buffered = (Map) scheduler.buf_tasks.get(taskId);
            // The "needUpdate" marker set here makes the write-back loop below store the reset
            // idle state in the database.
            if (!Scheduler.TS_IDLE.equals(task.get("task_state"))
                    && (buffered == null || !Scheduler.TS_RUNNING.equals(buffered.get("task_state")))) {
                task.put("task_state", Scheduler.TS_IDLE);
                task.put("needUpdate", "yes");
            }

            // Each merged row starts with an empty dependency list in the buffer.
            task.put("depends", new ArrayList());
            if (!isFirstSync) {
                log.info("任务[" + (String) task.get("task_name") + "] update buffer from db");
            }
            // From here task is the buffered Hashtable, so job_id is read from the merged entry.
            task = updateHashtableValue(scheduler.buf_tasks, taskId, task);

            ps.put("taskId", taskId);
            ps.put("job_id", task.get("job_id"));

            this.update("updateTask", ps);
            this.update("updateJob", ps);
        }

        // Rows reported as deleted leave the buffer if present; their update runs whether or not
        // they were buffered.
        for (int i = 0; i < listForDelete.size(); i++) {
            Map task = (Map) listForDelete.get(i);
            String taskId = (String) task.get("task_id");
            if (scheduler.buf_tasks.containsKey(taskId)) {
                scheduler.buf_tasks.remove(taskId);
                log.info("任务[" + (String) task.get("task_name") + "] been remove from buffer");
            }

            ps.put("taskId", taskId);
            ps.put("job_id", task.get("job_id"));
            // The update chosen depends on whether task_last_modify has a 'T' after its first
            // character: "xT" goes to updateTask, a value without one goes to updateJob.
            if(((String)task.get("task_last_modify")).indexOf("T")>0){
            this.update("updateTask", ps);
            }else
            this.update("updateJob", ps);
        }

        // 更新任务信息至数据库
        String[] ts = (String[]) scheduler.buf_tasks.keySet().toArray(new String[0]);
        // Keys are copied into an array first because entries are removed from buf_tasks inside
        // this loop.
        for (int i = 0; i < ts.length; i++) {
            String task_id = ts[i];
            Map task = (Map) scheduler.buf_tasks.get(task_id);
            // The null check covers keys whose entry is gone by the time it is read.
            if (task != null && task.containsKey("needUpdate")) {
                task.remove("needUpdate");

                ps.put("task_id", getNotEmptyString(task, "task_id"));
                // The database row is deleted first; if unscheduleJob throws, the exception is
                // dropped and the entry stays in the buffer with its needUpdate marker already
                // removed.
                if ("yes".equals(task.get("needDelete"))) {
                    // 数据库删除
                    this.update("deleteTask", ps);
                    // 内存删除
                    try {
                        scheduler.unscheduleJob((String) task.get("triggerName"));
                        // Removal holds the lock of buf_tasks itself.
                        synchronized (scheduler.buf_tasks) {
                            scheduler.buf_tasks.remove(task_id);
                        }
                    } catch (Exception e) {

                    }
                } else {
                    // Missing values are sent as "" through getNotEmptyString, so no null reaches
                    // the update parameters.
                    try {
                        // 数据库更新
                        ps.put("prior_time", getNotEmptyString(task, "prior_time"));
                        ps.put("next_time", getNotEmptyString(task, "next_time"));
                        ps.put("prior_result", getNotEmptyString(task, "prior_result"));
                        ps.put("task_state", getNotEmptyString(task, "task_state"));
                        this.update("updateTaskInfo", ps);
                    } catch (Exception e) {
                        log.error("Update task to db: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns "" for an absent or null value; a value that is not a String fails the cast.
     */
    private String getNotEmptyString(Map m, String key) {
        String rst = (String) m.get(key);
        if (rst == null)
            rst = "";
        return rst;
    }

    // 将数据库中的参数信息同步到内存
    private void updateParameters() {
        List list;
        Map ps = new HashMap();
        ps.put("will_update_time", will_update_time);
        // 更新参数至缓冲
        try {
            // The isFirstSync parameter is a LIKE pattern, "%-%" on the first run and "%T%"
            // afterwards, so the two runs select by different patterns.
            if (isFirstSync) {
                ps.put("isFirstSync", "%-%");
            } else {
                ps.put("isFirstSync", "%T%");
            }
            list = this.queryForList("queryJobParameter", ps);
            for (int i = 0; i < list.size(); i++) {
                Map p = (Map) list.get(i);
                // Parameters of type "E" are decrypted with DESHelper using their own para_id as
                // key; a value that cannot be decrypted becomes "" in the buffer.
                if ("E".equals(p.get("para_type"))) {
                    try {
                        p.put("para_value", DESHelper.decrypt(p.get("para_value").toString(), p.get("para_id")
                                .toString()));
                    } catch (Exception e) {
                        p.put("para_value", "");
                    }
                }
            }
        } catch (Exception e) {
            // A failed query leaves buf_parameters as it was.
            log.error("Query parameter from db: " + e.getMessage());
            return;
        }

        for (int i = 0; i < list.size(); i++) {
            Map p = (Map) list.get(i);
            String para_id = (String) p.get("para_id");
            // Each parameter is merged into buf_parameters under its para_id, and its row is then
            // updated with will_update_time.
            updateHashtableValue(scheduler.buf_parameters, para_id, p);

            if (!isFirstSync) {
                log.info("参数[" + (String) p.get("para_name") + "] update buffer from db");
            }

            ps.put("para_id", para_id);
            this.update("updateParameter", ps);
        }

        // 更新参数至数据库
        Hashtable p;
        // Nothing is removed from buf_parameters in this loop, so its key set is walked directly.
        Iterator it = scheduler.buf_parameters.keySet().iterator();
        while (it.hasNext()) {
            String para_id = (String) it.next();
            p = (Hashtable) scheduler.buf_parameters.get(para_id);
            if (p.containsKey("needUpdate")) {
                p.remove("needUpdate");
                try {
                    // ps keeps the fields of earlier entries, so a key missing from this entry is
                    // sent with the value of an earlier one.
                    ps.putAll(p);
                    this.update("updateParameterInfo", ps);
                } catch (Exception e) {
                    log.error("Update parameter to db: " + e.getMessage());
                }
            }
        }
    }

    public void updateHistory() {
        List list;
        Map ps = new HashMap();
        ps.put("will_update_time", will_update_time);
        ps.put("last_update_time", last_update_time);
        // 更新历史记录至缓冲
        try {
            // History rows are read for the window between last_update_time and will_update_time
            // held in ps.
            list = this.queryForList("queryJobHistory", ps);
        } catch (Exception e) {
            log.error("Query history from db: " + e.getMessage());
            return;
        }

        // 更新历史记录至缓冲
        for (int i = 0; i < list.size(); i++) {
            Map p = (Map) list.get(i);
            String taskId = (String) p.get("task_id");
            String start_time = (String) p.get("run_start_time");
            // The buffer key joins task and start time, so task "A" started at "S" gives "A_S" and
            // each run of a task has its own entry.
            p = updateHashtableValue(scheduler.buf_historys, taskId + "_" + start_time, p);

            // 更新结果标志至缓冲
            String flag = (String) p.get("result_flag");
            // Non-blank result flags are added to buf_flags once each; blank ones are ignored.
            if (!StringUtils.isBlank(flag)) {
                if (!scheduler.buf_flags.contains(flag))
                    scheduler.buf_flags.add(flag);

                if (!isFirstSync) {
                    log.info("标志[" + flag + "] update buffer from db");
                }
            }
        }
        // 更新历史记录至数据库
        Map p;
        // Entries marked needUpdate are inserted through insertHistory; the marker is removed
        // before the insert, so a failed insert is logged and not tried again on the next run.
        Iterator it = scheduler.buf_historys.keySet().iterator();
        while (it.hasNext()) {
            String his_id = (String) it.next();
            p = (Map) scheduler.buf_historys.get(his_id);
            if (p.containsKey("needUpdate")) {
                p.remove("needUpdate");
                try {
                    ps.putAll(p);
                    this.update("insertHistory", ps);
                } catch (Exception e) {
                    log.error("Update history to db: " + e.getMessage());
                }
            }
        }
    }

    private void updateDepends() {
        List list;
        Map depends = new HashMap();
        Map ps = new HashMap();
        ps.put("will_update_time", will_update_time);
        ps.put("last_update_time", last_update_time);
        // 更新全部依赖至缓冲
        try {
            // The first query, with "%T%", only decides whether to go on: no rows ends the step
            // with buf_depends unchanged.
            ps.put("flag", "%T%");
            list = this.queryForList("queryJobDepend", ps);
            if (list.size() == 0) {
                return;
            }
            // The second query, with "-", supplies the rows that rebuild the whole dependency map.
            ps.put("flag",  "-");
            list = this.queryForList("queryJobDepend", ps);
            for (int i = 0; i < list.size(); i++) {
                Map m = (Map) list.get(i);
                String job_id = (String) m.get("job_id");
                // depends maps job_id to a map of depend_key_flag_id to key_flag; rows (J, D1, F1)
                // and (J, D2, F2) give J mapped to {D1=F1, D2=F2}, and a job whose flags are all
                // blank gets no entry.
                Map d = (Map) depends.get(job_id);
                if (d == null)
                    d = new HashMap();

                String depends_key_flag_id = (String) m.get("depend_key_flag_id");
                String flag = (String) m.get("key_flag");
                if (!StringUtils.isBlank(flag)) {
                    d.put(depends_key_flag_id, flag);
                    depends.put(job_id, d);

                    if(!isFirstSync){
                        String s=(String) m.get("depend_last_modify");
                        // Timestamps are compared as strings, so the log fires only when
                        // depend_last_modify lies strictly inside the window, which holds only
                        // while all values share one sortable format.
                        if(last_update_time.compareTo(s)<0&&will_update_time.compareTo(s)>0)
                            log.info("依赖["+ job_id + "." + flag + "] update buffer from db");
                    }   
                }
            }
        } catch (Exception e) {
            // Any failure returns before the clear below, so buf_depends is replaced only by a
            // fully built map.
            log.error("Update depends to db: " + e.getMessage());
            return;
        }

        // Clearing and refilling keeps the same buf_depends object, so other holders of it see the
        // new contents.
        scheduler.buf_depends.clear();
        scheduler.buf_depends.putAll(depends);
    }
}
