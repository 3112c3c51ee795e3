/*
 * Ant task that sends its nested commands, in the order they were added, over one connection to an
 * ant-contrib antserver at machine:port (by default localhost:17000). execute validates every
 * command before connecting, so a bad nested element fails before anything is sent. Commands then
 * run one after another, and the first unsuccessful response stops the rest. The connection is
 * closed in finally only if connect succeeded. If disconnect throws, shutdown is called instead.
 */
package com.solvodor.job.task.antserver.client;

import com.solvodor.job.task.antserver.commands.DownloadFileCommand;
import com.solvodor.job.task.antserver.commands.ReportParamCommand;
import com.solvodor.job.task.antserver.commands.SyncPropertiesCommand;
import com.solvodor.job.task.report.BatchBuildReportCommand;
import com.solvodor.job.task.report.BuildReportCommand;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import net.sf.antcontrib.antserver.Command;
import net.sf.antcontrib.antserver.Response;
import net.sf.antcontrib.antserver.client.Client;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * 向ServerEx发送命令的客户端任务：每个命令的应答由命令自身的respond()读取。
 * 命令执行失败或连接出错时抛出BuildException（消息中带原因）。
 */
public class ClientTask extends Task {
	private String machine = "localhost";
	private int port = 17000;
	private Vector commands = new Vector();

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void addDefaultCommand(Command cmd) {
		commands.add(cmd);
	}

	public void addConfiguredBuildReport(BuildReportCommand cmd) {
		commands.add(cmd);
	}

	public void addConfiguredBatchBuildReport(BatchBuildReportCommand cmd) {
		commands.add(cmd);
	}

	public void addConfiguredDownloadFile(DownloadFileCommand cmd) {
		commands.add(cmd);
	}

	public void addConfiguredSyncProperties(SyncPropertiesCommand cmd) {
		commands.add(cmd);
	}

	public void addConfiguredReportParam(ReportParamCommand cmd) {
		commands.add(cmd);
	}

	public void execute() {
		// Validation runs against the project for all commands first, so no connection is opened
		// when any of them is invalid.
		for (Iterator it = commands.iterator(); it.hasNext();)
			((Command) it.next()).validate(getProject());
		Client client = new Client(getProject(), machine, port);
		boolean connected = false;
		try {
			client.connect();
			connected = true;
			for (Iterator it = commands.iterator(); it.hasNext();) {
				Command cmd = (Command) it.next();
				// Commands sent before a failing one have already run; nothing here undoes them.
				Response rsp = client.sendCommand(cmd);
				if (!rsp.isSucceeded()) {
					// The remote stack trace is logged only at verbose level. The BuildException
					// carries just the error message.
					log(String.valueOf(rsp.getErrorStackTrace()), Project.MSG_VERBOSE);
					throw new BuildException("Command " + cmd.getClass().getName()
							+ " failed: " + rsp.getErrorMessage());
				}
			}
		} catch (IOException e) {
			// connected tells the two failures apart. An unreachable localhost:17000 gives
			// "Connection to localhost:17000 failed", and an IOException while sending gives
			// "Broken connection to ...".
			throw new BuildException((connected ? "Broken connection to " : "Connection to ")
					+ machine + ":" + port + " failed: " + e, e);
		} finally {
			if (connected) {
				try {
					client.disconnect();
				} catch (Exception e) {
					client.shutdown();
				}
			}
		}
	}
}
