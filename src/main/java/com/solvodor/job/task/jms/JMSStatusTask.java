/*
 * Reads queue statistics from an ActiveMQ broker over JMX and runs the nested tasks once per queue
 * as an Ant macro, with each statistic passed as a macro attribute. Nested tasks are gathered into
 * the sequential body of a MacroDef built on first use; execute declares the attributes, then the
 * query runs a MacroInstance for each matching queue. Errors are logged as warnings and do not
 * fail the build.
 */
package com.solvodor.job.task.jms;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.activemq.web.RemoteJMXBrokerFacade;
import org.apache.activemq.web.config.SystemPropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.taskdefs.MacroDef;
import org.apache.tools.ant.taskdefs.MacroInstance;

/**
 * 查询QUEUE状态，并以队列属性为参数对每个队列执行嵌套任务
 * 参数Url为消息地址
 */
public class JMSStatusTask extends Task implements TaskContainer {
	/**
	 * Built lazily by createSequential, from addTask or from execute when there are no nested
	 * tasks.
	 */
	private MacroDef macroDef = null;
	private MacroDef.NestedSequential nestedSequential = null;
	/**
	 * Pairs of attribute name and label; only the names at even indices are read here.
	 */
	private String[] fs = {"host", "主机",
			"queueName", "队列名称",
			"producerCount", "生产者",
			"queueSize", "待消费消息",
			"consumerCount", "消费者",
			"enqueueCount", "入列消息",
			"dequeueCount", "出列消息",
			"avgEnqueueTime", "平均排队时长(MS)",
			"maxEnqueueTime", "最大排队时长(MS)",
			"memPercentUsage", "内存使用占比",
			"memLimit", "最大内存限制(M)"};
	private String user = ActiveMQConnection.DEFAULT_USER;
	private String password = ActiveMQConnection.DEFAULT_PASSWORD;
	private String url = "tcp://localhost:61616";
	private boolean print = false;
	private String queue;
	
	public void execute(){
		if (StringUtils.isBlank(this.url)) {
			throw new BuildException("url need one is not blank");
		}
		try {
			// Ensures a MacroDef exists even when no nested tasks were added, so the loop below
			// has one to add attributes to.
			if(this.macroDef == null){
				this.nestedSequential = createSequential();
			}
			// Starting at pair 1 skips "host", which the query below never sets either; pairs 1 to
			// 10 declare queueName to memLimit.
			for(int i = 1; i < (this.fs.length/2); i++){
                MacroDef.Attribute attribute = new MacroDef.Attribute();
                attribute.setName(this.fs[i*2]);
                this.macroDef.addConfiguredAttribute(attribute);
			}
			doQuerMQStatus();
		} catch (Exception e) {
			// A broker that cannot be reached ends the task with a warning only.
			getProject().log(e.getMessage(), Project.MSG_WARN);
		}
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 查询队列信息
	 */
	private void doQuerMQStatus() throws Exception {
		// These are process-wide system properties read by SystemPropertiesConfiguration, so they
		// also change what other code in the same JVM sees.
		System.setProperty("webconsole.jmx.url", this.url);
		// The defaults (ActiveMQConnection.DEFAULT_USER/PASSWORD) are null: no credentials then.
		if (this.user != null) System.setProperty("webconsole.jmx.user", this.user);
		else System.clearProperty("webconsole.jmx.user");
		if (this.password != null) System.setProperty("webconsole.jmx.password", this.password);
		else System.clearProperty("webconsole.jmx.password");
		RemoteJMXBrokerFacade brokerFacade = new RemoteJMXBrokerFacade();
		SystemPropertiesConfiguration configuration = new SystemPropertiesConfiguration();
		brokerFacade.setConfiguration(configuration);
		// Lists every queue on the broker; the queue field then narrows the list by name, ignoring
		// case.
		Collection<QueueViewMBean> queueViewList = brokerFacade.getQueues();
		for (QueueViewMBean queueViewMBean : queueViewList) {
			MacroInstance instance = new MacroInstance();
			instance.setProject(getProject());
			instance.setOwningTarget(getOwningTarget());
			HashMap<String, String> ps = new HashMap<String, String>();
			if(StringUtils.isNotBlank(this.queue)){
				if(!this.queue.equalsIgnoreCase(queueViewMBean.getName())) continue;
			}
			ps.put("queueName", queueViewMBean.getName());
			ps.put("producerCount", String.valueOf(queueViewMBean
					.getProducerCount()));
			ps.put("queueSize", String.valueOf(queueViewMBean.getQueueSize()));
			ps.put("enqueueCount", String.valueOf(queueViewMBean
					.getEnqueueCount()));
			ps
					.put("consumerCount", String.valueOf(queueViewMBean
							.getConsumerCount()));
			ps.put("dequeueCount", String.valueOf(queueViewMBean
					.getDequeueCount()));
			// Rounds to two decimals, e.g. 12.3456 becomes 1234.56, rounds to 1235 and gives
			// 12.35.
			ps.put("avgEnqueueTime", String.valueOf(Math
					.round(queueViewMBean.getAverageEnqueueTime() * 100) / 100d));
			ps.put("maxEnqueueTime", String.valueOf(Math
					.round(queueViewMBean.getMaxEnqueueTime() * 100) / 100d));
			ps.put("memPercentUsage", String.valueOf(Math
					.round(queueViewMBean.getMemoryPercentUsage() * 100) / 100d));
			// Bytes to megabytes with integer division, e.g. 67108864 gives 64; a remainder is
			// dropped.
			ps.put("memLimit", String.valueOf(Math
					.round(queueViewMBean.getMemoryLimit() / 1024 / 1024)));
			for (Map.Entry<String, String> p : ps.entrySet()) {
				// Keys are passed in lower case, e.g. queueName as queuename.
				instance.setDynamicAttribute(p.getKey().toLowerCase(), p
						.getValue());
				if(this.print) getProject().log(p.getKey() + "=" + p.getValue());
			}
			// The same MacroDef serves every queue; only the attribute values differ between
			// instances.
			instance.setMacroDef(this.macroDef);
			instance.execute();
		}
	}

	public void addTask(Task task) {
		// The first nested task creates the MacroDef; later ones are appended to the same
		// sequential body.
		if(this.macroDef == null){
			this.nestedSequential = createSequential();
		}
		this.nestedSequential.addTask(task);
	}
	
	/**
	 * Replaces macroDef and returns its sequential body; callers store that in nestedSequential.
	 */
	private MacroDef.NestedSequential createSequential() {
        macroDef = new MacroDef();
        macroDef.setProject(getProject());
        return macroDef.createSequential();
    }

	public boolean isPrint() {
		return print;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}
}
