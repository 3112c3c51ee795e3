/*
 * Two Ant builds run through Loop. One starts an H2 TCP server, tries a second server on the same
 * port, then runs SQL scripts through one h2DataSource registered under refId db. The other posts
 * and gets against a JDK HttpServer that echoes the method, URI and body. The assertions read the
 * table back over JDBC, or read the response and status properties the tasks set.
 */
package com.solvodor.job.task.loopback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.Test;

import com.solvodor.job.task.h2.H2ServerTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** N1 h2Server with N2 h2DataSource; N3 postMethodEx and N4 getMethodEx against a JDK HTTP server. */
public class H2HttpJobsTest {
	@Test
	public void dataSourceRunsScriptsOnServer() throws Exception {
		// Only the first h2DataSource carries the url; the next two reuse the pool stored under
		// refId db, and missing.sql names a file that is never written.
		Loop l = new Loop("<target name='start'><h2Server id='h2' port='${port}'/></target>\n"
				+ "<target name='again'><h2Server port='${port}'/></target>\n"
				+ "<target name='load'>\n"
				+ " <h2DataSource url='${url}' refId='db' script='${dir}/a.sql'/>\n"
				+ " <h2DataSource refId='db' script='${dir}/b.sql'/>\n"
				+ " <h2DataSource refId='db' script='${dir}/missing.sql'/>\n"
				+ "</target>");
		String port = String.valueOf(Loop.freePort());
		// The same port goes into the server's port attribute and the URL; DB_CLOSE_DELAY=-1 keeps
		// mem:idmap alive between the scripts' connections.
		String url = "jdbc:h2:tcp://localhost:" + port + "/mem:idmap;DB_CLOSE_DELAY=-1";
		l.project.setUserProperty("port", port);
		l.project.setUserProperty("url", url);
		l.project.setUserProperty("dir", l.dir.getPath());
		l.project.setUserProperty("who", "n2");
		// ${who} is expanded to n2 when the script runs, which is where "1n2" in the final check
		// comes from.
		FileUtils.writeStringToFile(new File(l.dir, "a.sql"), "create table idmap(id int, who varchar(9));\n"
				+ "insert into idmap values(1, '${who}');", "UTF-8");
		FileUtils.writeStringToFile(new File(l.dir, "b.sql"), "insert into idmap values(2, 'b');", "UTF-8");
		l.project.executeTarget("start");
		// a second server on the same port is refused and logged; the build goes on
		l.project.executeTarget("again");
		assertTrue(l.log.toString(), l.log.indexOf("启动H2出错") >= 0);
		l.project.executeTarget("load");
		// A missing script is logged by name and the target still completes.
		assertTrue(l.log.toString(), l.log.indexOf("missing.sql") >= 0);
		Connection c = DriverManager.getConnection(url, "sa", "");
		// id || who with ordering by id gives "1n2" and "2b", joined as "1n2,2b".
		ResultSet rs = c.createStatement().executeQuery("select group_concat(id || who order by id) from idmap");
		rs.next();
		assertEquals("1n2,2b", rs.getString(1));
		c.close();
		((JdbcConnectionPool) l.project.getReference("db")).dispose();
		((H2ServerTask) l.project.getReference("h2")).stopServer();
	}

	@Test
	public void postAndGetAgainstHttpServer() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress().
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				// The reply body is "METHOD URI body", so each property shows exactly what the
				// task sent.
				String body = x.getRequestMethod() + " " + x.getRequestURI() + " "
						+ IOUtils.toString(x.getRequestBody(), "UTF-8");
				byte[] b = body.getBytes("UTF-8");
				// Only /missing answers 404, so s2 checks that a non-2xx status is still stored.
				x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, b.length);
				OutputStream os = x.getResponseBody();
				os.write(b);
				os.close();
			}
		});
		http.start();
		// In XML, &amp;&amp; is "&&", so PS is "a=1&&b=". The nested text "x=${who} y=2" is sent
		// as "x=n3&y=2". The last getMethodEx has no clientRefId.
		Loop l = new Loop("<httpClient id='hc'/>\n<target name='go'>\n"
				+ " <postMethodEx url='${base}/post' clientRefId='hc' connectionTimeout='3000' retryCount='2'"
				+ "   PS='a=1&amp;&amp;b=' responseDataProperty='p1'/>\n"
				+ " <postMethodEx url='${base}/post' clientRefId='hc' responseDataProperty='p2'>x=${who} y=2</postMethodEx>\n"
				+ " <getMethodEx url='${base}/get?q=1' clientRefId='hc' responseDataProperty='g1' statusCodeProperty='s1'/>\n"
				+ " <getMethodEx url='${base}/missing' responseDataProperty='g2' statusCodeProperty='s2'/>\n"
				+ "</target>");
		l.project.setUserProperty("base", "http://127.0.0.1:" + http.getAddress().getPort());
		l.project.setUserProperty("who", "n3");
		l.project.executeTarget("go");
		http.stop(0);
		// the empty name between && is skipped
		assertEquals("POST /post a=1&b=", l.prop("p1"));
		assertEquals("POST /post x=n3&y=2", l.prop("p2"));
		// A GET has an empty body, hence the trailing space.
		assertEquals("GET /get?q=1 ", l.prop("g1"));
		assertEquals("200", l.prop("s1"));
		assertEquals("404", l.prop("s2"));
	}
}
