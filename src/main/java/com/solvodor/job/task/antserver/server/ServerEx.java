/*
 * start binds the socket in the calling thread and then runs the accept loop on a new thread,
 * joining that thread when block is set. initOk is set in finally, so a thread polling it also
 * sees true when binding throws, while running stays false. The 500 ms accept timeout lets the
 * loop recheck running, so stop ends the loop within about that time.
 */
package com.solvodor.job.task.antserver.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.sf.antcontrib.antserver.server.ConnectionHandler;

import org.apache.tools.ant.Project;

/**
 * ServerExTask的服务端：在调用线程中绑定端口（端口0时取系统分配端口），
 * 每个连接交给ant-contrib的ConnectionHandler处理命令。
 */
public class ServerEx implements Runnable {
	private ServerExTask task;
	private boolean block;
	private volatile boolean running = false;
	private ServerSocket serverSocket;
	private Thread thread;

	/** 实际绑定的端口 */
	public volatile int port;
	/** 绑定结束（成功或失败）后为true */
	public volatile boolean initOk = false;

	public ServerEx(ServerExTask task, int port, boolean block) {
		this.task = task;
		this.port = port;
		this.block = block;
	}

	public void start() throws IOException, InterruptedException {
		try {
			serverSocket = new ServerSocket(port);
			serverSocket.setSoTimeout(500);
			// For port 0 this reads back the port the system chose, and the thread name and log
			// use it.
			port = serverSocket.getLocalPort();
			running = true;
		} finally {
			initOk = true;
		}
		task.getProject().log("Starting server on port: " + port, Project.MSG_INFO);
		thread = new Thread(this, "serverEx-" + port);
		thread.start();
		if (block)
			thread.join();
	}

	public void stop() {
		running = false;
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		try {
			while (running) {
				try {
					Socket socket = serverSocket.accept();
					task.getProject().log("Got a client connection. Starting Handler.", Project.MSG_DEBUG);
					new ConnectionHandler(task, socket).start();
				} catch (InterruptedIOException e) {
					// accept超时，检查是否停止
				} catch (IOException e) {
					// After stop closes the socket, accept throws. running is false by then, so
					// that error is not logged.
					if (running)
						task.getProject().log(e.getMessage(), Project.MSG_ERR);
				}
			}
		} finally {
			stop();
		}
	}
}
