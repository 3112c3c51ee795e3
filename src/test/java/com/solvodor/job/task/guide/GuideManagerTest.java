/*
 * Runs a guide through GuideManager the way DWR would, on a background thread, with an in-memory
 * H2 table supplying the column metadata and DWR's web context replaced by doubles. Each
 * page-function call pushed to the script session double lands in `scripts`. The test polls that
 * list for the pushed prompt and checks its JSON item. It then answers through setValue with the
 * prompt's id, joins the guide thread and looks for the logger lines of both steps.
 */
package com.solvodor.job.task.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.directwebremoting.ScriptBuffer;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.solvodor.job.task.report.http.Doubles;

/** W5：GuideManager 如 DWR 调用那样运行向导 guide.xml（测试数据），页面函数调用记录在脚本会话替身中 */
public class GuideManagerTest {

	/**
	 * Synchronized because the guide thread adds to it through addScript while find iterates on
	 * the test thread; find also locks it for the whole loop.
	 */
	private final List<ScriptBuffer> scripts = Collections.synchronizedList(new ArrayList<ScriptBuffer>());

	@Test
	public void guideRunsTwoStepsThroughAnsweredPrompt() throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection is closed
		// below, so GuideManager still finds the table.
		ds.setURL("jdbc:h2:mem:guidetest;DB_CLOSE_DELAY=-1");
		Connection c = ds.getConnection();
		c.createStatement().execute("create table guide_user(user_name varchar(20) not null)");
		// This comment is the source of the prompt's label "User name", and varchar(20) is the
		// source of maxLength 20.
		c.createStatement().execute("comment on column guide_user.user_name is 'User name'");
		c.close();
		final GuideManager gm = new GuideManager();
		gm.setDataSource(ds);

		// Shared by the guide thread and the test thread; a Hashtable rejects null keys and
		// values, so a setAttribute with null would throw NullPointerException.
		final Map<String, Object> attrs = new Hashtable<String, Object>();
		ScriptSession ss = Doubles.of(ScriptSession.class, Doubles.map("getAttribute", new Doubles.Call() {
			public Object call(Object[] a) {
				return attrs.get(a[0]);
			}
		}, "setAttribute", new Doubles.Call() {
			public Object call(Object[] a) {
				return attrs.put((String) a[0], a[1]);
			}
		}, "removeAttribute", new Doubles.Call() {
			public Object call(Object[] a) {
				return attrs.remove(a[0]);
			}
		}, "addScript", new Doubles.Call() {
			public Object call(Object[] a) {
				return scripts.add((ScriptBuffer) a[0]);
			}
		}));
		// The directory holding guide.xml, handed to the session double.
		String root = new File(getClass().getResource("guide.xml").toURI()).getParent();
		HttpSession session = Doubles.session(root, new HashMap<String, Object>());
		final HttpServletRequest req = Doubles.request(session, new HashMap<String, String>(), null, null, new HashMap<String, Object>());
		WebContext wc = Doubles.of(WebContext.class, Doubles.map("getScriptSession", ss, "getSession", session, "getHttpServletRequest", req));
		// The builder double returns wc on every call, so WebContextFactory.get() yields the same
		// session and request on the guide thread too.
		WebContextFactory.setWebContextBuilder(Doubles.of(WebContextFactory.WebContextBuilder.class, Doubles.map("get", wc)));

		// start blocks until the prompt is answered, so it cannot run on the test thread; an
		// exception there ends only this thread, and the test notices it through the logger
		// assertions.
		Thread run = new Thread() {
			public void run() {
				try {
					// The refer-data value "alice=Alice|bob=Bob" is what becomes the options
					// [["alice","Alice"],["bob","Bob"]] checked below.
					gm.start("guide", "who=tester&guide_user.user_name_refer_data=alice=Alice|bob=Bob", req);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		run.start();
		List<Object> prompt = null;
		// Polls at most 200 times 50 ms, about 10 s, before giving up.
		for (int i = 0; i < 200 && prompt == null; i++) {
			Thread.sleep(50);
			// An empty argStart matches any updatePrompt call that has at least one String
			// argument.
			prompt = find("updatePrompt", "");
		}
		assertNotNull("no prompt pushed", prompt);
		// Index 0 is the function name, 1 the prompt id passed back to setValue, and 2 the JSON
		// with the items.
		JSONObject item = JSONObject.fromObject(prompt.get(2)).getJSONArray("items").getJSONObject(0);
		assertEquals("guide_user.user_name", item.getString("name"));
		assertEquals("User name", item.getString("label"));
		assertEquals(20, item.getInt("maxLength"));
		assertEquals("[[\"alice\",\"Alice\"],[\"bob\",\"Bob\"]]", item.getString("options"));
		// Answering "bob" unblocks start, and step2 logs that value.
		gm.setValue((String) prompt.get(1), "{\"guide_user.user_name\":\"bob\"}", req);
		run.join(20000);
		assertNotNull(find("updateLogger", "[Echo] step1 for tester"));
		assertNotNull(find("updateLogger", "[Echo] step2 user_name=bob"));
		// No logger call may have an argument starting with "error".
		assertNull(find("updateLogger", "error"));
	}

	/** 已推送的页面函数调用 [函数名, 参数...]：第一个有参数以 argStart 开头的 */
	private List<Object> find(String function, String argStart) {
		// Iterating a synchronizedList needs the list's own lock.
		synchronized (scripts) {
			for (ScriptBuffer sb : scripts) {
				List<Object> call = new ArrayList<Object>();
				// The first part's text serves as the function name; only String parts are kept as
				// arguments.
				call.add(sb.getParts().get(0).toString());
				for (Object part : sb.getParts()) {
					if (part instanceof String) {
						call.add(part);
					}
				}
				// The name test sits in the loop condition, so calls to other functions are
				// skipped without checking arguments.
				for (int i = 1; i < call.size() && call.get(0).equals(function); i++) {
					if (call.get(i).toString().startsWith(argStart)) {
						return call;
					}
				}
			}
		}
		// null when no matching call has been pushed yet.
		return null;
	}
}
