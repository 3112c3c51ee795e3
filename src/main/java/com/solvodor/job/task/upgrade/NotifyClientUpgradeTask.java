/*
 * Sends one message to machine:port over TCP, reads a single reply line and stores it in the user
 * property named by response. execute does nothing when no message is set, and it logs every
 * failure instead of rethrowing it. After connecting, a failure's text goes to the property named
 * by error, when one is set. The streams and the socket are closed in finally only once a
 * connection exists.
 */
package com.solvodor.job.task.upgrade;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class NotifyClientUpgradeTask extends Task {

	private String machine;
	private int port;
	private int timeout = 500;
	private String message = null;
	private String response = null;
	private String error = null;

	private Socket socket;
	private OutputStream os;
	private DataInputStream is;

	private boolean connected;

	public void execute() throws BuildException {
		try {
			if (message == null)
				return;
			this.process();
		} catch (Exception ex) {
			log(ex.getMessage());
		}
	}

	// 真正的执行方法
	public void process() throws Exception {
		try {
			// 1.建立连接
			this.socket = new Socket(this.machine, this.port);
			os = new DataOutputStream(this.socket
					.getOutputStream());
			is = new DataInputStream(this.socket
					.getInputStream());

			connected = true;

			try {
				// The message is encoded with the platform default charset.
				os.write(this.message.getBytes());
				os.flush();

				// 3.解析结果
				String responseStr;

				// 接收消息
				// 设置读取超时时间
				if (this.timeout > 0) {
					socket.setSoTimeout(this.timeout);
				}

				// DataInputStream.readLine reads bytes up to a line terminator and maps each byte
				// to one char, without charset decoding.
				responseStr = is.readLine();
				if (this.response != null) {
					this.getProject().setUserProperty(this.response, responseStr);
				}
			} catch (Exception e) {
				if (error != null) {
					this.getProject().setUserProperty(this.error, e.getMessage());
				}
				log(e.getMessage());
			}
		} finally {
			// When the Socket constructor throws, connected stays false, nothing is closed here,
			// and execute logs the exception.
			if (connected) {
				try {
					if (this.os != null) {
						this.os.close();
					}
					this.os = null;
				} catch (IOException e) {
				}
				try {
					if (this.is != null) {
						this.is.close();
					}
					is = null;
				} catch (IOException e) {
				}
				try {
					if (this.socket != null)
						this.socket.close();
					this.socket = null;
				} catch (IOException e) {
				}
			}
		}
	}

	public String getMachine() {
		return this.machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResponse() {
		return this.response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public void setError(String error) {
		this.error = error;
	}
}
