/*
 * Ant task that runs a blocking TCP server and answers each request by running Ant tasks. The
 * first execute starts a Server thread and waits on it; Server accepts connections and gives each
 * to a ConnectionHandler on its own thread. A handler reads a framed request with NetUtils and
 * puts it in the request property. It then runs either this task's nested tasks or the target
 * named by handler, and writes back the response property, framed the same way. Later execute
 * calls, made by handlers, run the nested tasks instead of starting another server.
 */
package com.solvodor.job.task.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import net.sf.antcontrib.logic.AntCallBack;
import net.sf.antcontrib.logic.ProjectDelegate;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.taskdefs.Sequential;

public class NetServerTask extends Sequential {

	private Server server;
	private int port = 10780;
	private int headSize = 0;
	private String response = "response";
	private String headEncode = "2";
	private String request = "request";
	private String handler;
	/**
	 * Tells the first execute, which starts the server, apart from the calls handlers make to run
	 * the nested tasks.
	 */
	private boolean isFirst = true;
	private String encoding = Charset.defaultCharset().name();
	private boolean debug = false;

	@Override
	public void execute() throws BuildException {
		try {
			if (isFirst) {
				isFirst = false;
				server = new Server(this, port);
				server.start();
			} else {
				super.execute();
			}
		} catch (Exception e) {
			throw new BuildException(e);
		}
	}

	class Server implements Runnable {
		private NetServerTask task;
		private int port = 17000;
		/**
		 * Loop flag read by run; once stop clears it, the accept loop exits within the 500 ms
		 * accept timeout.
		 */
		private boolean running = false;
		private Thread thread = null;
		// A failure to open the port, thrown again by start.
		private BuildException error = null;

		public Server(NetServerTask task, int port) {
			this.task = task;
			this.port = port;
		}

		public void start() throws InterruptedException {
			thread = new Thread(this);
			thread.start();
			// join keeps the build blocked here until run returns, which only happens after stop
			// clears running or when the port cannot be opened.
			thread.join();
			if (error != null) {
				throw error;
			}
		}

		public void stop() {
			running = false;
		}

		public void run() {
			ServerSocket server = null;

			running = true;

			try {
				task.getProject().log(
						"Starting server on port: " + port,
						Project.MSG_DEBUG);

				try {
					server = new ServerSocket(port);
					// The half-second accept timeout lets the loop re-check running instead of
					// blocking in accept indefinitely.
					server.setSoTimeout(500);
				} catch (IOException e) {
					// Recorded so start can rethrow it after join; clearing running skips the
					// accept loop entirely.
					error = new BuildException(e);
					running = false;
				}

				while (running) {
					try {
						Socket clientSocket = server.accept();
						if (debug) {
							task.log("Connect: "
									+ clientSocket.getInetAddress()
											.getHostAddress());
							task.getProject().log(
									"Got a client connection. Starting Handler.",
									Project.MSG_DEBUG);
						}

						// Each client gets its own thread, so a slow request does not stop new
						// connections from being accepted.
						ConnectionHandler handler = new ConnectionHandler(task,
								clientSocket);
						handler.start();
					} catch (SocketTimeoutException e) {
						// noop, we want to wait for half a second
					} catch (Exception e) {
						task.getProject().log(e.getMessage(), Project.MSG_ERR);
					}
				}
			} finally {
				if (server != null) {
					try {
						server.close();
						server = null;
					} catch (IOException e) {
					}
				}
			}
			running = false;
		}
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHeadSize(int headSize) {
		this.headSize = headSize;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public String getHeadEncode() {
		return headEncode;
	}

	public void setHeadEncode(String headEncode) {
		this.headEncode = headEncode;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	static class ConnectionHandler implements Runnable {
		private static long nextGroupId = 0L;

		private NetServerTask task;
		private Socket socket;
		private Thread thread;
		private Throwable thrown;

		public ConnectionHandler(NetServerTask task, Socket socket) {
			this.socket = socket;
			this.task = task;
		}

		public void start() {
			// Group ids count up from zero and wrap back to zero after Long.MAX_VALUE, naming each
			// handler's thread group.
			long gid = nextGroupId;
			if (nextGroupId == Long.MAX_VALUE) {
				nextGroupId = 0L;
			} else {
				nextGroupId++;
			}
			ThreadGroup group = new ThreadGroup("server-tg-" + gid);
			thread = new Thread(group, this);
			thread.start();
		}

		/**
		 * Holds whatever ended run abnormally, or null if nothing did.
		 */
		public Throwable getThrown() {
			return this.thrown;
		}

		public void run() {
			InputStream is = null;
			OutputStream os = null;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				is = this.socket.getInputStream();
				os = this.socket.getOutputStream();

				byte[] readBytes = new byte[1024];
				// Bytes accumulate in baos until NetUtils.isMessageOk reports a full request; for
				// example, with headSize 4 and headEncode 2, a header 00 00 00 0A needs 14 bytes
				// in total.
				int len = is.read(readBytes);
				while (len > 0) {
					baos.write(readBytes, 0, len);

					if (NetUtils.isMessageOk(baos, task.headSize,
							task.headEncode)) {
						String s = new String(baos.toByteArray(),
								task.headSize,
								baos.size() - task.headSize,
								task.getEncoding());
						if (task.isDebug()) {
							task.log("Receive:"
											+ s
											+ "("
											+ NetUtils.escapeString(
													s, task.encoding)
											+ ")");
						}

						String returnStr = "";
						if (StringUtils.isEmpty(task.getHandler())) {
							task.log(
									"Deprecated mothod, please use set handler property.",
									Project.MSG_DEBUG);
							// Handlers share the project's request and response properties, so
							// one request at a time runs the nested tasks.
							synchronized (task) {
								task.getProject().setUserProperty(
										task.getRequest(), s);
								// Because isFirst is already false, this runs the nested tasks
								// rather than starting a second server.
								task.execute();
								returnStr = task.getProject()
										.getUserProperty(
												task.getResponse());
							}
						} else {
							// 调用callback任务
							AntCallBack fakeTask = (AntCallBack) task
									.getProject().createTask("antcallback");
							// The request is passed as a parameter of an antcallback that runs the
							// handler target, and the reply is read from the subproject that
							// antcallback ran in, not from this project.
							Property p = fakeTask.createParam();
							p.setName(task.getRequest());
							p.setValue(s);
							fakeTask.setTarget(task.getHandler());
							fakeTask.execute();
							returnStr = ((ProjectDelegate) fakeTask
									.getProject()).getSubproject()
									.getUserProperty(task.getResponse());
						}

						// A null response property sends nothing back, but the connection is still
						// handled as below.
						if (returnStr != null) {
							if (task.headSize > 0) {
								os.write(NetUtils.getHeader(
												returnStr,
												task.getEncoding(),
												task.headSize,
												task.headEncode));
							}
							os.write(returnStr.getBytes(task
									.getEncoding()));
							os.flush();
						}
						// With a length header, only one request is served per connection. Without
						// one, each chunk read is treated as a full request, the buffer is
						// cleared, and reading continues until the client closes the stream.
						if (task.headSize > 0) {
							break;
						}
						baos.reset();
					}
					len = is.read(readBytes);
				}
			} catch (IOException e) {
				// Errors are only stored in thrown, not logged or rethrown.
				this.thrown = e;
			} catch (Throwable t) {
				this.thrown = t;
			} finally {
				// Everything is closed whatever the outcome, which also ends the client's
				// connection.
				try {
					baos.close();
				} catch (IOException e) {
				}

				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (this.socket != null) {
					try {
						this.socket.close();
					} catch (IOException e) {
					}
				}

			}
		}
	}

}
