package com.solvodor.job.task.report.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;

import com.solvodor.job.task.report.ReportDispatch;
import com.solvodor.job.util.BaseConfig;

/**
 * ReportWebTest 的子 JVM：如容器那样启动两个监听器和 ReportSerivces，发出请求，
 * 每个应答（文本与字节）写入 web 根目录下的 out-名称，分发线程数写入 out-dispatchers。
 * 参数：web 根目录、报表服务器端口、名称=查询串（URL 编码）...
 */
public class ReportWebRun {

	/**
	 * Exits explicitly, so threads started by the listeners cannot keep the JVM alive; any
	 * Throwable gives status 1, which the parent test asserts against.
	 */
	public static void main(String[] args) {
		try {
			run(args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void run(String[] args) throws Exception {
		final File web = new File(args[0]);
		final String port = args[1];
		// Edits BaseConfig's static properties by reflection before the listeners start, so they
		// read the test port and host.
		Field f = BaseConfig.class.getDeclaredField("props");
		f.setAccessible(true);
		// 两台报表服务器（同一台），取第一台
		((Properties) f.get(null)).setProperty("report.port", port + "," + port);
		((Properties) f.get(null)).setProperty("report.server", "localhost,localhost");

		// Context attributes shared by both listeners and the servlets; the dispatcher's entry is
		// checked at the end.
		final Map<String, Object> attrs = new HashMap<String, Object>();
		Map<String, Object> ctxAnswers = Doubles.map("getInitParameter", new Doubles.Call() {
			public Object call(Object[] a) {
				// Only reportPort and birtHome have values; every other init parameter is null.
				return "reportPort".equals(a[0]) ? port : "birtHome".equals(a[0]) ? "" : null;
			}
		}, "getAttribute", new Doubles.Call() {
			public Object call(Object[] a) {
				return attrs.get(a[0]);
			}
		}, "setAttribute", new Doubles.Call() {
			public Object call(Object[] a) {
				return attrs.put((String) a[0], a[1]);
			}
		});
		HttpSession session = Doubles.session(web.getPath(), ctxAnswers);
		ServletContext ctx = session.getServletContext();
		ServletContextEvent event = new ServletContextEvent(ctx);
		// Both listeners get the same event, in this order, before any servlet is initialised.
		new WebStartReportSvr().contextInitialized(event);
		new ReportBatchSerives().contextInitialized(event);
		// uriEncoding 为 UTF-8、ISO-8859-1（请求名 latin...，参数按它解码，如 Tomcat）、未设（请求名 plain...）
		final String[] encodings = { "UTF-8", "ISO-8859-1", null };
		// Index 0 has UTF-8, 1 has ISO-8859-1 and 2 has no uriEncoding; request names choose among
		// them.
		ReportSerivces[] runs = new ReportSerivces[3];
		for (int i = 0; i < 3; i++) {
			final String enc = encodings[i];
			runs[i] = new ReportSerivces();
			runs[i].init(Doubles.of(ServletConfig.class, Doubles.map("getServletContext", ctx, "getInitParameter", new Doubles.Call() {
				public Object call(Object[] a) {
					return "uriEncoding".equals(a[0]) ? enc : null;
				}
			})));
		}

		for (int i = 2; i < args.length; i++) {
			String name = args[i].substring(0, args[i].indexOf('='));
			// A name starting with "latin" uses servlet 1, one starting with "plain" uses servlet
			// 2, and any other name uses 0.
			int s = name.startsWith("latin") ? 1 : name.startsWith("plain") ? 2 : 0;
			// For "latin", UTF-8 escapes are decoded as ISO-8859-1, so "Gr%C3%BC" becomes four
			// chars "GrÃ¼", as a container with that URI encoding would pass them.
			String enc = s == 1 ? "ISO-8859-1" : "UTF-8";
			Map<String, String> params = new HashMap<String, String>();
			// Each pair is split at its first '=', so a value may itself contain '='.
			for (String kv : args[i].substring(name.length() + 1).split("&")) {
				params.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), enc), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), enc));
			}
			StringWriter text = new StringWriter();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A null body makes the request a GET carrying only params.
			runs[s].service(Doubles.request(session, params, null, null, new HashMap<String, Object>()),
					Doubles.response(text, bytes, new HashMap<String, Object>()));
			// Text output is appended after the bytes, as UTF-8, in one out- file.
			bytes.write(text.toString().getBytes("UTF-8"));
			FileUtils.writeByteArrayToFile(new File(web, "out-" + name), bytes.toByteArray());
		}
		int dispatchers = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof ReportDispatch) {
				dispatchers++;
			}
		}
		// Writes "<count> <attribute set>", so one dispatcher thread with the attribute present
		// gives "1 true".
		FileUtils.writeStringToFile(new File(web, "out-dispatchers"), dispatchers + " " + (attrs.get(ReportDispatch.class.getName()) != null), "UTF-8");
	}
}
