package com.solvodor.job.task.report;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.CognosReportNetPortType;
import com.cognos.developer.schemas.bibus._3.CognosReportNetServiceLocator;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Sort;

/** Shared by the Cognos tests: a fresh content store of the stand-in, the test build file, a look into the store. */
class CognosSupport {
	static final String FOLDER = "/content/package[@name='GO Sales and Retailers']/folder[@name='Documentation Report Samples']";
	static final String ORDERS = FOLDER + "/report[@name='Orders']";

	/** A copy of cognos/content.xml in dir (anonymous access as given); answers its URL. */
	static String store(File dir, boolean anonymous) throws Exception {
		File src = new File(CognosSupport.class.getResource("/cognos/content.xml").toURI());
		File store = new File(dir, "content.xml");
		FileUtils.writeStringToFile(store, FileUtils.readFileToString(src, "UTF-8")
				.replace("anonymous=\"false\"", "anonymous=\"" + anonymous + "\""), "UTF-8");
		return store.toURI().toURL().toString();
	}

	/** Runs a target of cognos/build.xml with the given user properties. */
	static Project ant(String target, Map properties) throws Exception {
		Project p = new Project();
		p.init();
		for (Object k : properties.keySet()) {
			p.setUserProperty((String) k, (String) properties.get(k));
		}
		ProjectHelper.configureProject(p, new File(CognosSupport.class.getResource("/cognos/build.xml").toURI()));
		p.executeTarget(target);
		return p;
	}

	/** The objects under a search path, seen by the administrator. */
	static BaseClass[] query(String store, String path) throws Exception {
		CognosReportNetPortType port = new CognosReportNetServiceLocator().getCognosReportNetPort(new java.net.URL(store));
		port.logon("LDAP", "admin", "secret");
		return port.query(path, new PropEnum[0], new Sort[0], new QueryOptions());
	}
}
