/*
 * Listens on one ActiveMQ queue or topic and, for each text message, copies its properties and
 * body into Ant user properties, then runs the nested tasks. Messages use client acknowledgement:
 * a message is acknowledged only after all nested tasks succeed, and the session is recovered
 * otherwise. execute never returns normally; when the connection reports an error, it closes
 * everything, waits tryInterval milliseconds and reconnects.
 */
package com.solvodor.job.task.jms;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;

/**
 * 消费指定QUEUE或者TOPIC的消息，获取消息属性和内容属性并设置到系统变量
 * 	<nt:jmsConsumer queue="dev_req.dev" url="tcp://localhost:61616" user="dev" password="dev" prefix="context-"/>
 * 参数Url为消息地址， queue,top只能二选一  prefix为读取消息属性并设置的前缀
 * 该MQ消费者会执行阻塞链接，有消息则回调解析并执行嵌套任务
 */
public class JMSConsumerTask extends Task implements MessageListener, ExceptionListener, TaskContainer {
	/**
	 * Filled by Ant through addTask; run in order for every text message.
	 */
	private Vector<Task> nestedTasks = new Vector<Task>();
	/**
	 * Recreated by each start() and closed by execute after a failure.
	 */
	private Connection connection;
	private Session session;
	private String user = ActiveMQConnection.DEFAULT_USER;
	private String password = ActiveMQConnection.DEFAULT_PASSWORD;
	private String url = "tcp://localhost:61616";
	private String topic;
	private String queue;
	//连接出错后默认3秒重试
	private int tryInterval = 3000;
	/**
	 * Prepended to every property name written, e.g. prefix "ctx-" gives ctx-content.
	 */
	private String prefix = "";
	/**
	 * Set by onException on the JMS thread; start() polls it to learn the connection broke.
	 */
	private JMSException exception;
	
	public static void main(String[] argv) throws Exception {
		JMSConsumerTask task = new JMSConsumerTask();
		task.execute();
	}
	
	public void execute(){
		if (StringUtils.isBlank(this.queue)
				&& StringUtils.isBlank(this.topic)) {
			// At least one of queue or topic must be non-blank; a non-null queue takes precedence
			// in start().
			throw new BuildException("queue or topic need one is not blank");
		}
		// Loops forever: start() only returns by throwing, and each failure leads to a cleanup and
		// a reconnect.
		while(true){
			try {
				start();
			} catch (Exception e) {
				log(e.getMessage(), Project.MSG_ERR);
				try {
					// Each close is guarded on its own so a null or broken session does not stop
					// the connection from closing.
					this.session.close();
					this.session = null;
				} catch (Exception e1) {}
				try {
					this.connection.close();
					this.connection = null;
				} catch (Exception e2) {}
				try {
					// Default 3000 ms between reconnect attempts.
					Thread.sleep(this.tryInterval);
				} catch (Exception e3) {}
			}
		}
	}
	
	public void start() throws Exception {
		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(this.user, this.password, this.url);
		Destination destination;
		MessageConsumer consumer;
		if(this.queue != null){
			this.connection = factory.createQueueConnection();
			// CLIENT_ACKNOWLEDGE leaves messages unacknowledged until onMessage calls acknowledge
			// explicitly.
			this.session = ((QueueConnection)connection).createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
			destination = this.session.createQueue(this.queue);
			consumer = ((QueueSession)session).createConsumer((Queue)destination);
		}else{
			this.connection = factory.createTopicConnection();
			this.session = this.connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			destination = this.session.createTopic(this.topic);
			consumer = this.session.createConsumer(destination);
		}
		// The listener and exception listener are registered before start(), so no delivery or
		// error arrives unhandled.
		consumer.setMessageListener(this);
		this.connection.setExceptionListener(this);
		this.connection.start();
		log("start listen mq message ...", Project.MSG_WARN);
		// Cleared before polling so an error from a previous connection does not end this one at
		// once.
		this.exception = null;
		// Checks once a second; the reconnect starts within about a second of the error.
		while(this.exception == null){
			try {
				Thread.sleep(1000);
			} catch (Exception e) {}
		}
		// Converted to an exception so execute's catch does the cleanup and retry.
		throw new BuildException(this.exception.getMessage());
	}

	public void onMessage(Message message) {
		if(message instanceof TextMessage){
			TextMessage m = (TextMessage)message;
			try {
				// Each JMS property becomes a user property, read as a string, e.g. property "id"
				// with prefix "ctx-" becomes ctx-id.
				Enumeration<String> ns = m.getPropertyNames();
				while(ns.hasMoreElements()){
					String name = ns.nextElement();
					if (getProject() != null) {
						getProject().setUserProperty(this.prefix + name,
								m.getStringProperty(name));
					}
				}
				// The message body is stored under the prefix plus "content".
				getProject().setUserProperty(this.prefix + "content", m.getText());
				// Nested tasks see the properties set above; an exception from any of them skips
				// the acknowledge.
				doTask();
				// Reached only if every nested task ran without exception. In JMS, acknowledging
				// also covers earlier unacknowledged messages of the same session.
				message.acknowledge();
			} catch (Exception e) {
				log(e.getMessage(), Project.MSG_ERR);
				// 处理失败的消息交回会话重新投递, 不会被下一条消息的确认一并确认
				try {
					this.session.recover();
				} catch (JMSException e1) {
					log(e1.getMessage(), Project.MSG_ERR);
				}
			}
		}else {
			// Non-text messages are only logged and never acknowledged.
			log(message.toString(), Project.MSG_WARN);
		}
	}
	
	/**
	 * 执行嵌套任务
	 */
	public void doTask() {
		// perform() runs each task's full Ant lifecycle; the first task that throws stops the
		// rest.
		Iterator<Task> i = nestedTasks.iterator();
		while (i.hasNext()) {
			i.next().perform();
		}
	}
	
	 /**
     * @param task 任务
     */
    public void addTask(Task task) {
        nestedTasks.add(task);
    }
	
	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setTryInterval(int tryInterval) {
		this.tryInterval = tryInterval;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Called by the JMS provider when the connection fails; the polling loop in start() picks it
	 * up.
	 */
	public void onException(JMSException exception) {
		this.exception = exception;
	}
}
