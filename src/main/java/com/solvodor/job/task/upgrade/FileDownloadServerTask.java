/*
 * Runs a TCP server that streams one configured file to each client, starting at the byte offset
 * the client asks for. execute builds a FileDownloadServer and calls start, which runs the accept
 * loop on a new thread but joins it, so the build blocks until the loop ends. A bind failure is
 * stored in error and rethrown by start. Each accepted socket gets its own ConnectionHandler
 * thread, which reads one request line, sends a reply line built by getMsg and, on success, the
 * file bytes. The server tracks open connections in the user property "running": it adds one on
 * accept, and each handler's finally subtracts one through getFileDownloadServer.
 */
package com.solvodor.job.task.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

import com.solvodor.job.task.variable.VariablesTask;

public class FileDownloadServerTask extends Task {

	/**
	 * Set only by execute, so getFileDownloadServer returns null before the task has run.
	 */
	private FileDownloadServer server;

	private int port = 8823;

	private int headSize = 0;
	private String response = "ok";
	/**
	 * The file that every handler serves; handlers read this field directly instead of receiving
	 * it.
	 */
	private File file;

	@Override
	public void execute() throws BuildException {
		try {
			server = new FileDownloadServer(this, port);
			server.start();
		} catch (InterruptedException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * The accept loop; running is the stop flag, polled between accepts.
	 */
	class FileDownloadServer implements Runnable {

		private FileDownloadServerTask task;

		private int port = 8823;

		private boolean running = false;

		private Thread thread = null;
		// 端口打开失败, 由 start 抛出
		private BuildException error = null;
		public int runningCount = 0;

		public FileDownloadServer(FileDownloadServerTask serverTask, int port) {
			this.task = serverTask;
			this.port = port;
		}

		/**
		 * Because of join, control returns only after run has left its loop, either by stop or by
		 * a bind failure.
		 */
		public void start() throws InterruptedException {
			thread = new Thread(this);
			thread.start();
			thread.join();
			if (error != null) {
				throw error;
			}
		}

		public void stop() {
			running = false;
		};

		public void run() {
			ServerSocket server = null;
			running = true;
			try {
				this.task.getProject().log("Starting server on port: " + port,
						Project.MSG_DEBUG);
				try {
					server = new ServerSocket(port);
					// A 500 ms accept timeout makes accept return regularly, so the loop can see
					// running turn false after stop.
					server.setSoTimeout(500);
				} catch (IOException e) {
					e.printStackTrace();
					error = new BuildException("listen port: " + port + ";" + e);
					running = false;
				}
				while (running) {
					try {
						Socket clientSocket = server.accept();
						this.changeRunningCount(1);
						this.task.log("Connect: "
								+ clientSocket.getInetAddress()
										.getHostAddress());
						this.task
								.getProject()
								.log("Got a client connection. Starting Handler.",
										Project.MSG_DEBUG);
						ConnectionHandler handler = new ConnectionHandler(
								this.task, clientSocket);
						handler.start();
					} catch (InterruptedIOException e) {
					} catch (Exception e) {
						e.printStackTrace();
						this.task.getProject().log(e.getMessage(),
								Project.MSG_ERR);
					}
				}
			} finally {
				if (server != null) {
					try {
						server.close();
						server = null;
					} catch (IOException e) {
						// squelch
					}
				}
			}
			running = false;
		}

		/**
		 * Takes +1 or -1. It clears "running" through the var task and then sets it to the new
		 * count, so two accepts and one close publish 1, 2, 1.
		 */
		public void changeRunningCount(int count) {

			this.runningCount += count;

			/* 移除属性 */
			VariablesTask variable = (VariablesTask) this.task.getProject().createTask(
					"var");
			variable.setName("running");
			variable.setUnset(true);
			variable.perform();

			this.task.getProject().setUserProperty("running",
					String.valueOf(this.runningCount));
		}

	}

	static class ConnectionHandler extends Thread {

		private Socket socket = null;
		private FileDownloadServerTask task = null;

		public ConnectionHandler(FileDownloadServerTask task, Socket socket) {
			this.socket = socket;
			this.task = task;
		}

		public void run() {

			OutputStream os = null;
			BufferedReader is = null;
			InputStream inStream = null;

			// 外设文件名
			String sFilepath = "";
			String sFilename = "";
			long lFileSize = 0;
			
			HashMap<String, String> updateParams = null;
			/* 外设 code */
			String dev_code = "";
			
			boolean success = true;

			int result = 0;
			String errorState = "unkownError"; // 错误信息
			try {
				is = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				os = socket.getOutputStream();

				PrintWriter write = new PrintWriter(os);
				// 第一步、读通信报文信息，判断当前请求的合法性
				// 接收到的终端消息
				String message = is.readLine();
				
				// Field 4 of the pipe-separated line is the device code. Field 6 holds
				// '^'-separated key=value pairs, and the value after '=' in pairs 1 to 3 is taken;
				// for "x^id=A^pos=100^ver=V", downposition is "100". A stream that closes before a
				// line leaves message null, and that exception goes to the generic catch.
				String[] msgs = message.split("\\|");
				dev_code = msgs[4];
				
				String[] params = msgs[6].split("\\^");
				// 上送请求参数，1设备ID，2断点位置，3版本号
				String softID = params[1].split("\\=")[1];// 外设号
				String downposition = params[2].split("\\=")[1];// 断点位置
				String version = params[3].split("\\=")[1];// 版本号

				getTimeStr();

				// 2、报文合法性验证不过
				if (!checkMsgLength(message)) {
					// 校验失败
					write.println(-4);
					write.flush();

					success = false;

					// 异常
					result = -4;
				}

				String filePath = "";
				File fFile = this.task.file;
				if (fFile == null || !fFile.exists()) {
					// File文件不存在，回复错误信息
					success = false;

					result = -2;
					errorState = "201"; // 文件不存在
				} else {
					inStream = new FileInputStream(fFile);

					int dp = Integer.parseInt(downposition);

					lFileSize = fFile.length();

					// An offset at or past the end, such as 1000 for a 1000-byte file, yields -3
					// and no data.
					if (lFileSize <= dp) {
						// 文件已存在
						success = false;

						result = -3;
						errorState = "文件已存在"; // 文件已存在
					}
				}
				
				// Every request that gets this far receives one result line; result stays 0 when
				// all checks pass.
				String resultMsg = getMsg(result);
				write.println(resultMsg);
				write.flush();
				
				// 3、报文合法性验证成功,发送文件流
				if (success) {
					int pos = 0;
					try {
						pos = Integer.parseInt(downposition);
						if (pos > lFileSize) {
							os.write(getMsg(-3).getBytes());
						}
					} catch (Exception e) {
						// 断点错误
						os.write(getMsg(-3).getBytes());
						throw new Exception("pos no found: " + softID + ":"
								+ lFileSize + ":" + downposition + ":"
								+ e.getMessage());
					}

					// The loop streams 10 KB chunks from the offset until read returns -1, and it
					// flushes after each chunk.
					byte[] data = new byte[1024 * 10];
					inStream.skip(pos);

					int len = inStream.read(data);
					long sendSize = pos;

					// tNum marks the next tenth of progress, counted from the start of the file:
					// an offset of 2500 in a 10000-byte file gives 2500*100/10000 = 25, so tNum =
					// 25/10+1 = 3.
					int tNum = Math.round(sendSize * 100 / lFileSize) / 10 + 1;
					while (len > -1) {
						os.write(data, 0, len);

						os.flush();
						sendSize += len;
						int p = Math.round(sendSize * 100 / lFileSize);

						if (tNum == p / 10) {
							tNum++;
						}
						len = inStream.read(data);
					}
				}
			} catch (SocketTimeoutException ske) {
				// 读取超时
				updateParams = new HashMap();
				updateParams.put("set_cmd_stat", "1");
				updateParams.put("notify_state", "21");
				updateParams.put("error_state", "文件服务器socket通信超时");
				updateParams.put("dev_code", dev_code);
			} catch (SocketException ske) {
				// 通信异常
				updateParams = new HashMap();
				updateParams.put("set_cmd_stat", "1");
				updateParams.put("notify_state", "21");
				updateParams.put("error_state", "文件服务器socket通信超时");
				updateParams.put("dev_code", dev_code);
			} catch (Exception e) {
				// The generic catch uses errorState, which holds the missing-file code or the
				// default value.
				updateParams = new HashMap();
				updateParams.put("set_cmd_stat", "1");
				updateParams.put("notify_state", "11");
				updateParams.put("error_state", errorState);
				updateParams.put("dev_code", dev_code);
			} finally {
				// This runs on every exit path, so the published connection count drops even when
				// the request fails.
				this.task.getFileDownloadServer().changeRunningCount(-1);

				quietClose(inStream);
				quietClose(is);
				quietClose(os);
				quietClose(socket);
			}
		}

		/**
		 * 组装应答通信报文信息
		 * 
		 * @param pResult
		 * @return
		 */
		public String getMsg(int pResult) {
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String sTime = df.format(date);
			String sResult = "1.0.0.1|04|" + sTime + "|result=" + pResult;

			int len = sResult.length();

			DecimalFormat dflen = new DecimalFormat("000000");
			String lenth = dflen.format(len);

			sResult = lenth + "|" + sResult;

			return sResult;
		}

		/**
		 * 校验消息体的长度合法性
		 * 
		 * @param message
		 * @return
		 */
		private boolean checkMsgLength(String message) {
			String[] msgs = message.split("\\|");
			String msgLenStr = msgs[0];
			int msgLen = Integer.parseInt(msgLenStr);

			String tempMsg = message.substring(message.indexOf("|") + 1,
					message.length());
			int tempMsgLen = tempMsg.length();

			if (msgLen == tempMsgLen) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Closes only the four listed types and ignores any other object. Close failures are
		 * printed, not thrown, so the remaining closes still run.
		 */
		public void quietClose(Object obj) {
			try {
				if (obj == null) {
					return;
				}

				if (obj instanceof OutputStream) {
					OutputStream out = (OutputStream) obj;
					out.close();
				} else if (obj instanceof BufferedReader) {
					BufferedReader in = (BufferedReader) obj;
					in.close();
				} else if (obj instanceof FileInputStream) {
					FileInputStream fileIn = (FileInputStream) obj;
					fileIn.close();
				} else if (obj instanceof Socket) {
					Socket sock = (Socket) obj;
					sock.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private String getTimeStr() {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			return format.format(date);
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

	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * Handlers use this to reach the shared connection counter.
	 */
	public FileDownloadServer getFileDownloadServer() {
		return this.server;
	}
}
