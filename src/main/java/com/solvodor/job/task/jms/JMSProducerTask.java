/*
 * Sends one text message to an ActiveMQ queue or topic on each execution. The body comes from
 * content or nested text; the message properties are copied from the Ant user properties listed in
 * ps. When refId is set, the producer and its session are created once and kept in the project
 * references under refId and refId + "-session", so later tasks reuse them and leave them open.
 * Without refId, the session and connection are opened and closed on every run.
 */
package com.solvodor.job.task.jms;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * 读取系统属性 组装 生产指定QUEUE或者TOPIC的消息
 * 参数Url为消息地址， queue,top只能二选一 
 */
public class JMSProducerTask extends Task {
	private Connection connection;
	private MessageProducer producer;
	private Session session;
	private String user = ActiveMQConnection.DEFAULT_USER;
	private String password = ActiveMQConnection.DEFAULT_PASSWORD;
	private String url = "tcp://localhost:61616";
	private String topic;
	private String queue;
	/**
	 * Reference name under which the producer is shared; its session is shared under this name
	 * plus "-session".
	 */
	private String refId;
	private String content = "";
	/**
	 * Comma-separated property names, e.g. "id,type", copied from user properties onto the
	 * message.
	 */
	private String ps;
	//默认优先级
	private int priority = Message.DEFAULT_PRIORITY;
	//默认不过期
	private long timeToLive = Long.MAX_VALUE;
	/**
	 * Chooses PERSISTENT or NON_PERSISTENT delivery at send time.
	 */
	private boolean persistent = false;
	
	public static void main(String[] argv) throws Exception {
		JMSProducerTask task = new JMSProducerTask();
		task.setQueue("dev.status");
		task.execute();
	}
	
	public void execute(){
		if (StringUtils.isBlank(this.queue)
				&& StringUtils.isBlank(this.topic)) {
			// At least one of queue or topic must be non-blank; a non-null queue takes precedence
			// below.
			throw new BuildException("queue or topic need one is not blank");
		}
		//从上下文读取引用
		if(StringUtils.isNotBlank(this.refId)){
			// Takes over a producer and session registered by an earlier task with the same refId;
			// destination settings on this task are then not used.
			this.producer = (MessageProducer)getProject().getReference(this.refId);
			this.session = (Session)getProject().getReference(this.refId + "-session");
		}
		if(this.producer == null){
			try {
				Destination destination;
				ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(this.user, this.password, this.url);
				if(this.queue != null){
					this.connection = factory.createQueueConnection();
					// CLIENT_ACKNOWLEDGE has no effect on sending; the connection is never started
					// because sending does not need it.
					this.session = ((QueueConnection)connection).createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
					destination = this.session.createQueue(this.queue);
				}else{
					this.connection = factory.createTopicConnection();
					this.session = this.connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
					destination = this.session.createTopic(this.topic);
				}
				this.producer = this.session.createProducer(destination);
				if(StringUtils.isNotBlank(this.refId)){
					//消息生产者只创建一次
					getProject().getReferences().put(this.refId, this.producer);
					getProject().getReferences().put(this.refId + "-session", this.session);
				}
			} catch (JMSException e) {
				// Removing both references stops later tasks from picking up a partial entry; the
				// task ends without sending or failing the build.
				log(e.getMessage(), Project.MSG_ERR);
				if(StringUtils.isNotBlank(this.refId)){
					getProject().getReferences().remove(this.refId);
					getProject().getReferences().remove(this.refId + "-session");
				}
				return;
			}
		}
		if(this.producer != null){
			try {
				TextMessage msg = this.session.createTextMessage();
				if(StringUtils.isNotBlank(this.ps)){
					//设置属性
					String[] s = this.ps.split(",");
					for(int i = 0; i < s.length; i++){
						// A listed name with no user property gives a null property value.
						msg.setStringProperty(s[i], getProject().getUserProperty(s[i]));
					}
				}
				// With no content and no nested text, an empty body is sent.
				msg.setText(this.content);
				//按persistent设置消息是否持久化
				this.producer.send(msg, persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT, this.priority, this.timeToLive);
			} catch (JMSException e) {
				log(e.getMessage(), Project.MSG_ERR);
				// A send failure returns before the close below, so the connection stays open.
				return;
			}
		}
		//没有设置引用时关闭链接
		if(this.refId == null){
			try {
				// Each close is guarded so a failure on one does not skip the other.
				this.session.close();
				this.session = null;
			} catch (Exception e1) {}
			try {
				this.connection.close();
				this.connection = null;
			} catch (Exception e2) {}
		}
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return 返回 topic
	 */
	public String getTopic() {
		return this.topic;
	}

	/**
	 * @param topic 要设置的 topic
	 */
	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * @return 返回 url
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * @param url 要设置的 url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return 返回 refId
	 */
	public String getRefId() {
		return refId;
	}

	/**
	 * @param refId 要设置的 refId
	 */
	public void setRefId(String refId) {
		this.refId = refId;
	}
	
	/**
	 * @return 返回 ps
	 */
	public String getPs() {
		return ps;
	}

	/**
	 * @param ps 要设置的 ps
	 */
	public void setPs(String ps) {
		this.ps = ps;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTimeToLive(long timeToLive) {
		// Given in seconds and stored in milliseconds, e.g. 60 becomes 60000; without a call, the
		// default is used unchanged.
		this.timeToLive = timeToLive * 1000;
	}

	public void addText(String content){
		// Ant may call this more than once for nested text; the pieces are joined in order.
		this.content += content;
	}
	
	public void setContent(String content){
		this.content = content;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
