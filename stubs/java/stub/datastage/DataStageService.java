/*
 * Answers SOAP calls over HTTP on the loopback address. For each request, handle parses the body,
 * steps to the element named Body, treats its first child element as the operation, and collects
 * the text of that operation's child elements as positional arguments for answer. The result is
 * escaped and wrapped in a return element; any exception gives a 500 fault instead. Every call
 * after openProject needs the project name that openProject stores in a field kept across
 * requests. Job names are property keys cut at their last dot, in sorted order, so a.b.status
 * gives the job a.b.
 */
package stub.datastage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the DataStage job web service that com.solvodor.job.util.DSProject calls: a SOAP 1.1
 * (rpc) endpoint on 127.0.0.1 answering openProject, getJobList, getJobInfo and getJobReport from
 * a job list it is given (a properties file of <job>.<field>=value lines; fields desc, id, status,
 * starttime, endtime, elapsed, and report for the job's log text).
 * Replies follow DSProject: "ok", "Error..." text, a comma-separated job list, or Base64 of
 * "key=value&..." (a '&' inside a value sent as "&amp;").
 *
 * Start: java stub.datastage.DataStageService <port> <jobs.properties> [project]
 */
public class DataStageService implements HttpHandler {

	private final Properties jobs;
	private final String project;
	private String openProject;
	private HttpServer server;

	public DataStageService(Properties jobs, String project) {
		this.jobs = jobs;
		this.project = project;
	}

	/** Listens on 127.0.0.1:port (0 = any free port); returns the endpoint URL. */
	public String start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/DSAPIService/soap/IDSAPIService";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange ex) {
		try {
			String reply;
			int code = 200;
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element body = firstElement(f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement());
				while (body != null && !"Body".equals(body.getLocalName())) body = nextElement(body);
				Element op = firstElement(body);
				List params = new ArrayList();
				for (Element p = firstElement(op); p != null; p = nextElement(p)) params.add(p.getTextContent());
				reply = "<" + op.getLocalName() + "Response xmlns=\"" + (op.getNamespaceURI() == null ? "" : op.getNamespaceURI())
						+ "\"><return xsi:type=\"xsd:string\">" + xml(answer(op.getLocalName(), params)) + "</return></"
						+ op.getLocalName() + "Response>";
			} catch (Exception e) {
				code = 500;
				reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + xml(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
			}
			byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>"
					+ reply + "</soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(code, b.length);
			OutputStream os = ex.getResponseBody();
			os.write(b);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	/** The service's answer to one call. */
	String answer(String method, List p) throws Exception {
		if ("openProject".equals(method)) {
			// domain, userid, password, server, project
			String name = (String) p.get(4);
			if (project != null && !project.equals(name)) return "Error: project " + name + " not found";
			openProject = name;
			return "ok";
		}
		if (openProject == null) return "Error: no project open";
		if ("getJobList".equals(method)) {
			StringBuffer sb = new StringBuffer();
			for (Iterator it = jobNames().iterator(); it.hasNext();) sb.append(sb.length() > 0 ? "," : "").append(it.next());
			return sb.toString();
		}
		String job = (String) p.get(0);
		if (!jobNames().contains(job)) return "Error: job " + job + " not found";
		if ("getJobInfo".equals(method)) {
			// the status argument (second) is not used: the job's own status is returned
			StringBuffer sb = new StringBuffer("name=" + job.replaceAll("&", "&amp;"));
			String[] fields = { "desc", "id", "status", "starttime", "endtime", "elapsed" };
			for (int i = 0; i < fields.length; i++) {
				String v = jobs.getProperty(job + "." + fields[i]);
				if (v != null) sb.append('&').append(fields[i]).append('=').append(v.replaceAll("&", "&amp;"));
			}
			return base64(sb.toString());
		}
		if ("getJobReport".equals(method)) return base64(jobs.getProperty(job + ".report", ""));
		return "Error: unknown method " + method;
	}

	private TreeSet jobNames() {
		TreeSet names = new TreeSet();
		for (Iterator it = jobs.keySet().iterator(); it.hasNext();) {
			String k = (String) it.next();
			if (k.lastIndexOf('.') > 0) names.add(k.substring(0, k.lastIndexOf('.')));
		}
		return names;
	}

	private static String base64(String s) throws Exception {
		return Base64.getMimeEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	private static String xml(String s) {
		return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	private static Element firstElement(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
		return null;
	}

	private static Element nextElement(Node n) {
		for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
		return null;
	}

	public static void main(String[] args) throws Exception {
		Properties jobs = new Properties();
		InputStream in = new FileInputStream(args[1]);
		jobs.load(new InputStreamReader(in, "UTF-8"));
		in.close();
		String url = new DataStageService(jobs, args.length > 2 ? args[2] : null).start(Integer.parseInt(args[0]));
		System.out.println("DataStage stand-in at " + url);
	}
}
