package com.solvodor.job.task.report.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** 容器对象的简单替身（servlet 请求/响应、DWR 会话），按方法名应答 */
public class Doubles {

	/**
	 * Computed answer: receives the proxied call's arguments, which are null for a method without
	 * parameters.
	 */
	public interface Call {
		Object call(Object[] args) throws Exception;
	}

	/** 接口替身：answers 按方法名给返回值（Call 则调用之），其余返回 null / 0 / false */
	@SuppressWarnings("unchecked")
	public static <T> T of(Class<T> type, final Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(Doubles.class.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				Object a = answers.get(m.getName());
				if (a instanceof Call) {
					return ((Call) a).call(args);
				}
				// A stored non-null answer is returned as is, and a missing answer for an object
				// or void method gives null.
				if (a != null || !m.getReturnType().isPrimitive()) {
					return a;
				}
				// A primitive return cannot be null without a NullPointerException on unboxing, so
				// boolean gets false, long gets 0L and every other primitive gets Integer 0.
				return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
			}
		});
	}

	/**
	 * Arguments alternate key, value; an odd count makes the last kv[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** 会话，其 ServletContext 的 getRealPath 以 root 为 web 根目录（不带结尾斜杠，同 Jetty） */
	public static HttpSession session(final String root, Map<String, Object> contextAnswers) {
		// Writes into the caller's map, so a getRealPath answer passed in by the caller is
		// replaced.
		contextAnswers.put("getRealPath", new Call() {
			public Object call(Object[] args) {
				// getRealPath("/") yields root itself, so root "/tmp/web" with "/reports" gives
				// "/tmp/web/reports".
				return "/".equals(args[0]) ? root : root + args[0];
			}
		});
		ServletContext ctx = of(ServletContext.class, contextAnswers);
		return of(HttpSession.class, map("getServletContext", ctx, "getMaxInactiveInterval", 1800));
	}

	/** 请求：answers 之外加上 session、参数（GET），或请求体（POST） */
	public static HttpServletRequest request(HttpSession session, final Map<String, String> params, String contentType, byte[] body, Map<String, Object> answers) {
		answers.put("getSession", session);
		// A null body means GET; any body, even an empty array, makes the request a POST.
		answers.put("getMethod", body == null ? "GET" : "POST");
		answers.put("getParameter", new Call() {
			public Object call(Object[] args) {
				return params.get(args[0]);
			}
		});
		// getParameter reads params live, but the map for getParameterMap is a copy taken now,
		// each value as a one-element array.
		Map<String, String[]> pm = new HashMap<String, String[]>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pm.put(e.getKey(), new String[] { e.getValue() });
		}
		answers.put("getParameterMap", pm);
		if (body != null) {
			// One stream shared by every getInputStream call, so the body can be consumed only
			// once.
			final ByteArrayInputStream in = new ByteArrayInputStream(body);
			answers.put("getContentType", contentType);
			answers.put("getContentLength", body.length);
			answers.put("getInputStream", new ServletInputStream() {
				public int read() {
					return in.read();
				}
			});
		}
		return of(HttpServletRequest.class, answers);
	}

	/** 响应：文本写入 text，字节写入 bytes，头写入 headers */
	public static HttpServletResponse response(final StringWriter text, final ByteArrayOutputStream bytes, Map<String, Object> headers) {
		// The writer is shared by all getWriter calls, and its output lands in text.
		final PrintWriter writer = new PrintWriter(text, true);
		final Map<String, Object> h = headers;
		return of(HttpServletResponse.class, map("getWriter", writer, "getOutputStream", new ServletOutputStream() {
			public void write(int b) {
				bytes.write(b);
			}
		}, "setHeader", new Call() {
			public Object call(Object[] args) {
				h.put((String) args[0], args[1]);
				return null;
			}
		}, "setContentType", new Call() {
			public Object call(Object[] args) {
				h.put("Content-Type", args[0]);
				return null;
			}
		}));
	}
}
