/*
 * Runs fileDownloadServer on a background thread, serving a five-byte file. It sends the server
 * pipe-separated requests that start with a six-digit length field, through notifyClientUpgrade or
 * a raw socket. The replies are checked for result codes, for the file bytes sent from the resume
 * position, and for a busy port, where the test itself plays the server.
 */
package com.solvodor.job.task.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** N10 fileDownloadServer with N11 notifyClientUpgrade. */
public class UpgradeJobsTest {
	/** A request of 59 characters after its length field; pos is the resume position. */
	static String request(String len, int pos) {
		return len + "|1.0.0.1|03|20261217120000|DEV01|up|^id=S1^pos=" + pos + "^ver=1.0.0.4";
	}

	static Loop start() throws Exception {
		// The three requests are read one at a time and end at the &#10; newline: resume from 0,
		// resume from 5, and a length field that is off by one.
		Loop l = new Loop("<target name='server'><fileDownloadServer port='${port}' file='${pkg}'/></target>\n"
				+ "<target name='client'>\n"
				+ " <notifyClientUpgrade machine='127.0.0.1' port='${port}' timeout='5000' message='${ok}&#10;' response='r1'/>\n"
				+ " <notifyClientUpgrade machine='127.0.0.1' port='${port}' timeout='5000' message='${done}&#10;' response='r2'/>\n"
				+ " <notifyClientUpgrade machine='127.0.0.1' port='${port}' timeout='5000' message='${badLen}&#10;' response='r3'/>\n"
				+ "</target>");
		File pkg = new File(l.dir, "1.0.0.4.zip");
		// "hello" is five bytes, so pos 5 is already at the end of the file and pos 1 leaves
		// "ello".
		FileUtils.writeStringToFile(pkg, "hello", "UTF-8");
		l.project.setUserProperty("pkg", pkg.getAbsolutePath());
		l.project.setUserProperty("port", String.valueOf(Loop.freePort()));
		l.project.setUserProperty("ok", request("000059", 0));
		l.project.setUserProperty("done", request("000059", 5));
		l.project.setUserProperty("badLen", request("000060", 0));
		return l;
	}

	@Test
	public void clientsAskTheDownloadServer() throws Exception {
		Loop l = start();
		Thread t = l.background("server");
		Loop.waitPort(Integer.parseInt(l.prop("port")));
		l.project.executeTarget("client");
		assertTrue(l.prop("r1"), l.prop("r1").matches("000034\\|1\\.0\\.0\\.1\\|04\\|\\d{14}\\|result=0"));
		// Asking from the end of the file gives result=-3.
		assertTrue(l.prop("r2"), l.prop("r2").endsWith("|result=-3"));
		// a wrong length field is refused
		assertEquals("-4", l.prop("r3"));
		l.stop("server", t);
	}

	/** The reply and the bytes of the configured file, length fields counted alike both ways. */
	@Test
	public void downloadSendsConfiguredFile() throws Exception {
		Loop l = start();
		Thread t = l.background("server");
		int port = Integer.parseInt(l.prop("port"));
		Loop.waitPort(port);
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		OutputStream os = s.getOutputStream();
		// Resumes from position 1, and the request ends with a newline like the task's requests.
		os.write((request("000059", 1) + "\n").getBytes("UTF-8"));
		os.flush();
		InputStream is = s.getInputStream();
		// Reads until the server closes the socket after sending the file.
		String got = IOUtils.toString(is, "UTF-8");
		s.close();
		// The reply line, then the file's bytes from position 1.
		assertTrue(got, got.matches("000034\\|1\\.0\\.0\\.1\\|04\\|\\d{14}\\|result=0\r?\nello"));
		assertTrue(l.logged("Connect: 127.0.0.1"));
		l.stop("server", t);
	}

	/** A port in use fails the server's start; notifyClientUpgrade closes its connection once answered. */
	@Test
	public void busyPortFailsAndClientHangsUp() throws Exception {
		ServerSocket busy = new ServerSocket(0);
		Loop l = start();
		Socket s = l.serverFailsThenClientConnects(busy);
		// Acting as the server, the test replies "done" and then reads until netClient hangs up.
		s.getOutputStream().write("done\n".getBytes("UTF-8"));
		InputStream is = s.getInputStream();
		assertEquals(request("000059", 0) + "\n", IOUtils.toString(is, "UTF-8"));
		s.close();
		busy.close();
		// The reply is stored without its trailing newline.
		assertEquals("done", l.prop("r1"));
	}
}
