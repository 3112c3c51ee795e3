/*
 * Starts an embedded H2 TCP server on a configurable port when the Ant task executes. Without
 * block the server keeps running and execute returns; with block the task thread stays inside the
 * server. Startup errors are logged, not thrown.
 */
package com.solvodor.job.task.h2;

import java.sql.SQLException;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.h2.tools.Server;

public class H2ServerTask extends Task {
	private int port = 10078;
	private boolean block = false;
	private Server server = null;
	
	public void startServer() {
		try {
			getProject().log("开始启动H2@" + this.port + "...");
			this.server = Server.createTcpServer("-tcpPort", String.valueOf(this.port)).start();
			getProject().log("完成启动H2@" + this.port);
			// run() holds the calling thread, so the Ant build does not continue past this task.
			if(this.block) this.server.run();//阻塞模式
		} catch (SQLException e) {
			getProject().log("启动H2出错：" + e.toString(), Project.MSG_ERR);
		}
	}
	
	public void stopServer(){
		// Does nothing when startServer never succeeded, since server stays null.
		if (this.server != null) {
			getProject().log("正在关闭H2...");
            this.server.stop();
            getProject().log("关闭成功.");
        }
	}
	
	@Override
	public void execute(){
		this.startServer();
	}
	
	public void setPort(int port){
		this.port = port;
	}
	
	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}
}
