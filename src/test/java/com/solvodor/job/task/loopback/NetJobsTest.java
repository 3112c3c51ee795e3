/*
 * Drives netServer and netClient from one shared set of targets. The server runs on a Loop
 * background thread and answers either through the onReq handler target or through nested tasks.
 * The client target sends two messages and then a third to a port where nothing listens. Other
 * tests use raw sockets to check repeated requests on one connection, concurrent clients, and a
 * busy port where the test itself accepts netClient. Each test that starts a server ends it with
 * Loop.stop on that target.
 */
package com.solvodor.job.task.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.solvodor.job.task.net.NetUtils;

/** N8 netServer with N9 netClient, plain and framed. */
public class NetJobsTest {
	/**
	 * Both the handler and the nested form set the response property from ${request}; ${pad} is
	 * appended after it. The framed server uses two-byte headers with headEncode 2, and the
	 * client's header size comes from ${head}.
	 */
	static final String BUILD =
		"<target name='server'><netServer port='${port}' handler='onReq'/></target>\n"
		+ "<target name='plain'><netServer port='${port}'><var name='response' value='[${request}]'/><sleep milliseconds='300'/></netServer></target>\n"
		+ "<target name='framed'><netServer port='${port}' headSize='2' headEncode='2' handler='onReq'/></target>\n"
		+ "<target name='onReq'><var name='response' value='[${request}]${pad}'/></target>\n"
		+ "<target name='client'>\n"
		+ " <netClient machine='127.0.0.1' port='${port}' headSize='${head}' message='aa' response='r1' timeout='5000'/>\n"
		+ " <netClient machine='127.0.0.1' port='${port}' headSize='${head}' message='bb' response='r2' timeout='5000'/>\n"
		+ " <netClient machine='127.0.0.1' port='${dead}' message='cc' response='r3'/>\n"
		+ "</target>";

	Loop start(String target, String head, String pad) throws Exception {
		Loop l = new Loop(BUILD);
		l.project.setUserProperty("port", String.valueOf(Loop.freePort()));
		// A second free port that nothing binds, so the third netClient has no server to reach.
		l.project.setUserProperty("dead", String.valueOf(Loop.freePort()));
		l.project.setUserProperty("head", head);
		l.project.setUserProperty("pad", pad);
		return l;
	}

	@Test
	public void netClientAskesNetServerTwice() throws Exception {
		// A head of "0" means the client sends and expects no length header.
		Loop l = start("server", "0", "");
		Thread t = l.background("server");
		// Waits for the listener, since the server starts on another thread.
		Loop.waitPort(Integer.parseInt(l.prop("port")));
		l.project.executeTarget("client");
		assertEquals("[aa]", l.prop("r1"));
		assertEquals("[bb]", l.prop("r2"));
		// nothing listens on ${dead}: logged, the build goes on
		assertNull(l.prop("r3"));
		l.stop("server", t);
	}

	/** Two-byte binary headers both ways, and a reply longer than 127 bytes. */
	@Test
	public void framedRequestsKeepTheirPayload() throws Exception {
		// Two 70-character halves make a 140-character pad, so the reply "[aa]" plus pad is 144
		// bytes.
		String pad = "0123456789012345678901234567890123456789012345678901234567890123456789"
				+ "0123456789012345678901234567890123456789012345678901234567890123456789";
		Loop l = start("framed", "2", pad);
		Thread t = l.background("framed");
		Loop.waitPort(Integer.parseInt(l.prop("port")));
		l.project.executeTarget("client");
		assertEquals("[aa]" + pad, l.prop("r1"));
		assertEquals("[bb]" + pad, l.prop("r2"));
		// A two-byte header is built for any payload, here for "abc".
		assertEquals(2, NetUtils.getHeader("abc", "UTF-8", 2, "2").length);
		l.stop("framed", t);
	}

	/** The unframed server answers each request of one connection on its own. */
	@Test
	public void secondRequestOnOneConnection() throws Exception {
		Loop l = start("server", "0", "");
		Thread t = l.background("server");
		int port = Integer.parseInt(l.prop("port"));
		Loop.waitPort(port);
		// Both requests travel over this one socket.
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		assertEquals("[aa]", ask(s, "aa"));
		assertEquals("[bb]", ask(s, "bb"));
		s.close();
		l.stop("server", t);
	}

	/** Without a handler, two clients at once each get the reply to their own request. */
	@Test
	public void nestedTasksAnswerEachClient() throws Exception {
		// The plain target sleeps 300 ms inside its nested tasks, so the two requests below are
		// handled while overlapping.
		Loop l = start("plain", "0", "");
		Thread t = l.background("plain");
		int port = Integer.parseInt(l.prop("port"));
		Loop.waitPort(port);
		// Both clients connect before either sends, so each reply must be matched to its own
		// connection.
		Socket a = new Socket("127.0.0.1", port), b = new Socket("127.0.0.1", port);
		a.setSoTimeout(5000);
		b.setSoTimeout(5000);
		send(a, "aa");
		send(b, "bb");
		assertEquals("[aa]", read(a));
		assertEquals("[bb]", read(b));
		a.close();
		b.close();
		l.stop("plain", t);
	}

	/** A port in use fails the server's start; netClient closes its connection once answered. */
	@Test
	public void busyPortFailsAndClientHangsUp() throws Exception {
		ServerSocket busy = new ServerSocket(0);
		Loop l = start("server", "0", "");
		Socket s = l.serverFailsThenClientConnects(busy);
		// The test plays the server: it sends "ok" as the reply and reads back netClient's first
		// message, "aa".
		assertEquals("aa", ask(s, "ok"));
		// -1 means netClient closed the connection after receiving its reply.
		assertEquals(-1, s.getInputStream().read());
		s.close();
		busy.close();
	}

	static void send(Socket s, String msg) throws Exception {
		OutputStream os = s.getOutputStream();
		os.write(msg.getBytes("UTF-8"));
		os.flush();
	}

	static String read(Socket s) throws Exception {
		InputStream is = s.getInputStream();
		byte[] b = new byte[256];
		// A single read of at most 256 bytes is taken as the whole reply; if the peer has already
		// closed, read returns -1 and the String constructor throws.
		return new String(b, 0, is.read(b), "UTF-8");
	}

	static String ask(Socket s, String msg) throws Exception {
		send(s, msg);
		return read(s);
	}
}
