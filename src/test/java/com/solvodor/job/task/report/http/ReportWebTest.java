/*
 * Calls WebStartReportSvr, ReportBatchSerives and ReportSerivces the way a container would, but in
 * a separate JVM (ReportWebRun) started with this test's classpath. The web root is a temporary
 * folder that holds param.rptdesign. The test waits up to 100 seconds for the child and then reads
 * the out- files it wrote. From these it checks HTML and PDF rendering, the missing-design error,
 * the analysis JSON, both URI encoding cases, and that exactly one dispatcher runs.
 */
package com.solvodor.job.task.report.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * W3 WebStartReportSvr、W4 ReportBatchSerives 与 W1 ReportSerivces（/run）如容器那样调用。
 * 在子 JVM 中运行（ReportWebRun）：分发服务的网络侦测在没有 stubs/cmd 时会退出其 JVM。
 */
public class ReportWebTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listenersStartServerAndOneDispatcherAndRunRendersDesigns() throws Exception {
		File web = tmp.newFolder("web");
		FileUtils.copyURLToFile(getClass().getResource("param.rptdesign"), new File(web, "reports/param.rptdesign"));
		// Binding port 0 obtains a free port; the socket is closed so the child's report server
		// can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		// Each argument after the port is name=query; the names "latin" and "plain" select the
		// child's ISO-8859-1 and unset-uriEncoding servlets.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ReportWebRun.class.getName(), web.getPath(), String.valueOf(port),
				"html=__report=param&__format=html&title=Hello", "pdf=__report=param&__format=pdf&title=Hello",
				"missing=__report=missing&__format=html", "analysis=__report=param&action=analysis",
				"latin=__report=param&__format=html&title=Gr%C3%BC%C3%9Fe&%E5%9C%B0%E5%8C%BA=N", "plain=__report=param&__format=html&title=Plain");
		// Child output goes to run.log, which becomes the assertion message when the exit code is
		// not 0.
		pb.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "run.log"));
		// The stubs directory comes first on PATH, so the child finds stubs/cmd before any system
		// command.
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("IPCONFIG_GATEWAY", "127.0.0.1");
		Process p = pb.start();
		// A child still running after 100 seconds is killed, so the next waitFor returns a
		// non-zero code and the test fails.
		if (!p.waitFor(100, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		assertEquals(FileUtils.readFileToString(new File(tmp.getRoot(), "run.log"), "UTF-8"), 0, p.waitFor());

		// "1 true": exactly one ReportDispatch thread, even though two listeners started, and its
		// context attribute is set.
		assertEquals("1 true", read(web, "dispatchers"));
		assertTrue(read(web, "html"), read(web, "html").contains("<div>Title: Hello</div>"));
		assertTrue(read(web, "pdf").startsWith("%PDF"));
		assertTrue(read(web, "missing"), read(web, "missing").startsWith("Command com.solvodor.job.task.report.BuildReportCommand failed: The design file "));
		// The analysis action answers with JSON naming the report and whether its title parameter
		// was present.
		assertEquals("{\"report\":\"param\",\"title\":true}", read(web, "analysis"));
		// GET：非 ASCII 参数名（uriEncoding ISO-8859-1）与未设 uriEncoding
		assertTrue(read(web, "latin"), read(web, "latin").contains("<div>Title: Grüße</div>"));
		assertTrue(read(web, "plain"), read(web, "plain").contains("<div>Title: Plain</div>"));
	}

	private static String read(File web, String name) throws Exception {
		return FileUtils.readFileToString(new File(web, "out-" + name), "UTF-8");
	}
}
