/*
 * Thread that loops without end, sleeping a configured number of minutes and then rolling the file
 * of the rpt appender on the report log4j logger. The appender is switched to a fresh tmp file in
 * the same folder, and the file it was writing moves to log.target.dir, named system.name plus a
 * timestamp. An error in one cycle is printed and the loop continues.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.report.base.IReportServer;
import com.solvodor.job.util.BaseConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;

/**
 * 运行时间日志切分 
 * 此类使用于 设置 report logger 的 rpt appender 为 FileAppender
 */
public class ReportLoggerServer extends Thread implements IReportServer {

	@Override
	public void run() {
		while (true) {
			try {

				// 99 minutes applies when system.log.wait.time is missing or not an integer.
				int i =99;
				try
				{
					i = Integer.parseInt(BaseConfig.getProperty("system.log.wait.time"));
				}
				catch (Exception e)
				{
				
				}
				// Minutes become milliseconds: a value of 5 sleeps 300000 ms, and a negative value
				// makes sleep throw, so the loop repeats without pausing.
				Thread.sleep(60*1000*i);
				Appender app = LogManager.getLoggerRepository().getLogger(
						"report").getAppender("rpt");
				if (app instanceof FileAppender)
				{
					FileAppender fa = (FileAppender) app;
					String subfix = new SimpleDateFormat(
							"_yyyyMMdd_HHmmss").format(new Date());// 当前时间
					String fileName = fa.getFile();
					File f = new File(fileName);
					// The appender is moved to a new file and reopened before the rename, so the
					// old file is no longer being written when it moves.
					fa.setFile(f.getParent() + File.separator + "tmp"
							+ System.currentTimeMillis() + ".log");
					fa.activateOptions();
					String targetDir = BaseConfig.getProperty("log.target.dir");
					String perfix = BaseConfig.getProperty("system.name");
					File log = new File(targetDir + File.separator + perfix
							+ subfix + ".log");
					// renameTo returns false instead of throwing when the move fails, leaving the
					// old file where it was.
					f.renameTo(log);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
