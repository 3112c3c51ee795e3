/*
 * Serves the SDK port types from a content store parsed once per canonical file path and kept in
 * memory for the life of the JVM. Each Port is one session. Every call except logon fails with a
 * fault until logon succeeds, unless the file's root element has anonymous="true". Search paths
 * are matched through regexes built by compile. Faults carry their message in an
 * exception/messageString detail. Report pages come from ReportRenderer in the same process.
 */
package com.cognos.developer.schemas.bibus._3;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for a Cognos 8 server (see README, Cognos report jobs): a content store read from an XML
 * file, kept in memory for the life of the JVM, and the in-process port that answers over it.
 * Objects are keyed by their search path, /type[@name='name'] steps from the file's elements.
 */
public class ContentStore {
	/**
	 * Objects added by add, update or a run with saveAs stay only in this map and are never
	 * written back to the XML file, unlike a Cognos content store, which keeps its objects in its
	 * database.
	 */
	private static final Map STORES = new HashMap();
	private static final Pattern STEP = Pattern.compile("(//?)([^/\\[]+)(\\[@name='[^']*'\\])?");

	final boolean anonymous;
	final Map objects = new LinkedHashMap();

	static synchronized ContentStore at(URL url) throws Exception {
		File file = new File(URLDecoder.decode(url.getPath(), "UTF-8")).getCanonicalFile();
		ContentStore store = (ContentStore) STORES.get(file);
		if (store == null) {
			store = new ContentStore(file);
			STORES.put(file, store);
		}
		return store;
	}

	private ContentStore(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		anonymous = "true".equals(root.getAttribute("anonymous"));
		load(root, "");
	}

	private void load(Element parent, String parentPath) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			String tag = e.getTagName();
			String name = e.getAttribute("name");
			BaseClass o;
			if ("report".equals(tag)) {
				AuthoredReport r = new AuthoredReport();
				r.prompts = e.getAttribute("prompts").trim().length() == 0 ? new String[0] : e.getAttribute("prompts").trim().split("\\s*,\\s*");
				r.lines = e.getTextContent().trim().split("\\s*\n\\s*");
				o = r;
			} else if ("account".equals(tag)) {
				o = new Account();
				((Account) o).password = e.getAttribute("password");
			} else {
				o = new BaseClass();
			}
			String path = parentPath + "/" + tag + (name.length() > 0 ? "[@name='" + name + "']" : "");
			objects.put(path, named(o, path, name.length() > 0 ? name : tag));
			load(e, path);
		}
	}

	static BaseClass named(BaseClass o, String path, String name) {
		o.searchPath = new StringProp();
		o.searchPath.value = path;
		o.defaultName = new TokenProp();
		o.defaultName.value = name;
		return o;
	}

	/** A search path as a pattern over stored paths: "//" is any depth, a step without [@name] any name. */
	static Pattern compile(String path) {
		StringBuffer re = new StringBuffer();
		Matcher m = STEP.matcher(path);
		while (m.find()) {
			re.append("//".equals(m.group(1)) ? "(/[^/]+)*/" : "/");
			re.append("*".equals(m.group(2)) ? "\\w+" : Pattern.quote(m.group(2)));
			re.append(m.group(3) != null ? Pattern.quote(m.group(3)) : "(\\[@name='[^']*'\\])?");
		}
		return Pattern.compile(re.toString());
	}

	/** A fault whose detail is <exception><messageString>message</messageString></exception>. */
	static AxisFault fault(String message) {
		AxisFault f = new AxisFault(message);
		try {
			Document d = XMLUtils.newDocument();
			Element e = d.createElement("exception");
			e.appendChild(d.createElement("messageString")).appendChild(d.createTextNode(message));
			f.addFaultDetail(e);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return f;
	}

	/** A saved report output (run option saveAs). */
	static class ReportView extends BaseClass {
		String[] pages;
	}

	/** One session on a content store: the port of every service. */
	static class Port implements CognosReportNetPortType {
		private final ContentStore store;
		private Account account;

		Port(ContentStore store) {
			this.store = store;
		}

		private void check() throws AxisFault {
			if (account == null && !store.anonymous) {
				throw fault("Access denied: this content store needs a logon.");
			}
		}

		public void logon(String namespace, String user, String password) throws RemoteException {
			Object a = store.objects.get("/directory/namespace[@name='" + namespace + "']/account[@name='" + user + "']");
			if (!(a instanceof Account) || !((Account) a).password.equals(password)) {
				throw fault("Logon failed for " + namespace + "/" + user + ".");
			}
			account = (Account) a;
		}

		public BaseClass[] query(SearchPathMultipleObject path, PropEnum[] props, Sort[] sort, QueryOptions options) throws RemoteException {
			return query(path.getValue(), props, sort, options);
		}

		public BaseClass[] query(String path, PropEnum[] props, Sort[] sort, QueryOptions options) throws RemoteException {
			check();
			List found = new ArrayList();
			synchronized (store) {
				if ("~".equals(path)) {
					found.add(account != null ? account.copy()
							: named(new Account(), "/directory/namespace[@name='Anonymous']/account[@name='Anonymous']", "Anonymous"));
				} else {
					Pattern re = compile(path);
					for (Iterator it = store.objects.values().iterator(); it.hasNext();) {
						BaseClass o = (BaseClass) it.next();
						if (re.matcher(o.searchPath.value).matches()) {
							found.add(o.copy());
						}
					}
				}
			}
			for (int i = sort.length - 1; i >= 0; i--) {
				final PropEnum prop = sort[i].propName;
				Collections.sort(found, new Comparator() {
					public int compare(Object a, Object b) {
						return key((BaseClass) a).compareTo(key((BaseClass) b));
					}

					private String key(BaseClass o) {
						return prop == PropEnum.searchPath ? o.searchPath.value : o.defaultName.value;
					}
				});
			}
			return (BaseClass[]) found.toArray(new BaseClass[found.size()]);
		}

		public BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException {
			return add(parent.getValue(), objects, options);
		}

		public BaseClass[] add(String parent, BaseClass[] objects, AddOptions options) throws RemoteException {
			check();
			BaseClass[] added = new BaseClass[objects.length];
			synchronized (store) {
				if (!store.objects.containsKey(parent)) {
					throw fault("No object at " + parent + ".");
				}
				for (int i = 0; i < objects.length; i++) {
					BaseClass o = objects[i].copy();
					String cls = o.getClass().getSimpleName();
					String name = o.defaultName != null ? o.defaultName.value : cls;
					String path = parent + "/" + Character.toLowerCase(cls.charAt(0)) + cls.substring(1) + "[@name='" + name + "']";
					if (store.objects.containsKey(path) && (options == null || options.updateAction != UpdateActionEnum.replace)) {
						throw fault("An object exists at " + path + ".");
					}
					store.objects.put(path, named(o, path, name));
					added[i] = o.copy();
				}
			}
			return added;
		}

		/** Sets the properties the given objects carry (non-null fields) on the stored objects of their search paths. */
		public BaseClass[] update(BaseClass[] objects) throws RemoteException {
			check();
			BaseClass[] updated = new BaseClass[objects.length];
			synchronized (store) {
				for (int i = 0; i < objects.length; i++) {
					String path = objects[i].searchPath == null ? null : objects[i].searchPath.value;
					BaseClass stored = (BaseClass) store.objects.get(path);
					if (stored == null || stored.getClass() != objects[i].getClass()) {
						throw fault("No " + objects[i].getClass().getSimpleName() + " at " + path + ".");
					}
					try {
						for (Class c = stored.getClass(); c != Object.class; c = c.getSuperclass()) {
							Field[] fields = c.getDeclaredFields();
							for (int f = 0; f < fields.length; f++) {
								if (!Modifier.isStatic(fields[f].getModifiers()) && fields[f].get(objects[i]) != null) {
									fields[f].set(stored, fields[f].get(objects[i]));
								}
							}
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
					updated[i] = stored.copy();
				}
			}
			return updated;
		}

		/** Runs the report of every active trigger schedule of this event with the schedule's options; answers how many ran. */
		public int trigger(String eventName) throws RemoteException {
			check();
			List due = new ArrayList();
			synchronized (store) {
				for (Iterator it = store.objects.values().iterator(); it.hasNext();) {
					Object o = it.next();
					if (o instanceof Schedule) {
						Schedule s = (Schedule) o;
						if (s.type != null && "trigger".equals(s.type.value) && s.active != null && s.active.isValue()
								&& s.triggerName != null && eventName.equals(s.triggerName.value)) {
							due.add(s);
						}
					}
				}
			}
			for (int i = 0; i < due.size(); i++) {
				Schedule s = (Schedule) due.get(i);
				String path = s.searchPath.value;
				run(new SearchPathSingleObject(path.substring(0, path.lastIndexOf('/'))),
						s.parameters == null ? new ParameterValue[0] : s.parameters,
						s.runOptions == null ? new Option[0] : s.runOptions.value);
			}
			return due.size();
		}

		public AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException {
			AuthoredReport r = report(report);
			String format = "HTML";
			RunOptionSaveAs saveAs = null;
			for (int i = 0; i < options.length; i++) {
				if (options[i] instanceof RunOptionStringArray && ((RunOption) options[i]).name == RunOptionEnum.outputFormat) {
					format = ((RunOptionStringArray) options[i]).value[0];
				} else if (options[i] instanceof RunOptionSaveAs) {
					saveAs = (RunOptionSaveAs) options[i];
				}
			}
			String[] pages = ReportRenderer.render(r, parameters, format);
			if (saveAs != null) {
				ReportView view = new ReportView();
				view.pages = pages;
				String name = saveAs.objectName[0].value;
				synchronized (store) {
					String path = saveAs.parentSearchPath + "/reportView[@name='" + name + "']";
					store.objects.put(path, named(view, path, name));
				}
			}
			return new AsynchReply(AsynchReplyStatusEnum.complete, new AsynchDetail[] { new AsynchDetailReportOutput(pages) }, null);
		}

		/** Starts a conversation whose answer (the report's prompts) wait hands out. */
		public AsynchReply getParameters(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException {
			AuthoredReport r = report(report);
			BaseParameter[] prompts = new BaseParameter[r.prompts.length];
			for (int i = 0; i < prompts.length; i++) {
				prompts[i] = new Parameter();
				prompts[i].name = r.prompts[i];
			}
			AsynchReply answer = new AsynchReply(AsynchReplyStatusEnum.conversationComplete,
					new AsynchDetail[] { new AsynchDetailParameters(prompts) }, null);
			return new AsynchReply(AsynchReplyStatusEnum.working, new AsynchDetail[0], new AsynchRequest(answer));
		}

		public AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException {
			check();
			return request.reply;
		}

		private AuthoredReport report(SearchPathSingleObject path) throws AxisFault {
			check();
			Object r = store.objects.get(path.getValue());
			if (!(r instanceof AuthoredReport)) {
				throw fault("No report at " + path.getValue() + ".");
			}
			return (AuthoredReport) r;
		}
	}
}
