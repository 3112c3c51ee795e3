/*
 * Ant task and condition that reports the implementation version of a class loaded by name.
 * `execute` checks the attributes and then does one of three things: logs the version, stores it
 * in a property, or stores it only when `eval` finds it meets `atLeast` or `exactly`. `getVersion`
 * reads the package version and trims any qualifier so that `DeweyDecimal` can compare it.
 */
package com.solvodor.job.task;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.apache.tools.ant.util.DeweyDecimal;

/**
 * 获取java程序中的版本号.
 * 
 */
public class JarVersion extends Task implements Condition {
	/**
	 * 最小版本号.
	 */
	private String atLeast = null;
	/**
	 * 确定版本号.
	 */
	private String exactly = null;
	/**
	 * 保存版本号的参数.
	 */
	private String propertyname = null;
	/**
	 * 对应的classname.
	 */
	private String className = null;

	/**
	 * 主方法.
	 */
	public void execute() throws BuildException {
		if (this.className == null) {
			throw new BuildException("'className' must be set.");
		}
		// Comparison attributes without a property are rejected, since `execute` would have
		// nowhere to record a match.
		if (this.propertyname == null && (atLeast != null || exactly != null)) {
			throw new BuildException("'property' must be set.");
		}

		// With no property, the previous check guarantees that no comparison is set, so the
		// version is only logged.
		if (propertyname == null) {
			this.getProject().log(
					this.className + " version is: "
							+ this.getVersion().toString());
			return;
		}
		if (atLeast == null && exactly == null) {
			// `setNewProperty` leaves an already-set property unchanged.
			this.getProject().setNewProperty(this.propertyname,
					this.getVersion().toString());
		} else {
			// When the comparison fails, the property stays unset.
			if (eval()) {
				this.getProject().setNewProperty(this.propertyname,
						this.getVersion().toString());
			}
		}
	}

	/**
	 * Test whether the class version matches atleast or exactly.
	 * 
	 * @return true if the version matches.
	 * @exception BuildException
	 *                if an error occurs
	 */
	@Override
	public boolean eval() throws BuildException {
		// `validate` throws unless exactly one of `atLeast` or `exactly` is set and parses.
		validate();
		DeweyDecimal actual = this.getVersion();
		if (atLeast != null) {
			// Ant's `DeweyDecimal` treats missing trailing parts as zero, so an actual "1.2.0"
			// passes `atLeast` "1.2".
			return actual.isGreaterThanOrEqual(new DeweyDecimal(atLeast));
		} else if (exactly != null) {
			return actual.isEqual(new DeweyDecimal(exactly));
		} else {
			return false;
		}
	}

	private void validate() throws BuildException {
		if (atLeast != null && exactly != null) {
			throw new BuildException(
					"Only one of atleast or exactly may be set.");
		}
		if (atLeast == null && exactly == null) {
			throw new BuildException("One of atleast or exactly must be set.");
		}
		if (atLeast != null) {
			try {
				new DeweyDecimal(atLeast);
			} catch (NumberFormatException nfe) {
				throw new BuildException(
						"The 'atleast' attribute is not a Dewey"
								+ " Decimal eg 1.1.0 : " + atLeast);
			}
		} else {
			try {
				new DeweyDecimal(exactly);
			} catch (NumberFormatException nfe) {
				throw new BuildException(
						"The 'exactly' attribute is not a Dewey"
								+ " Decimal eg 1.1.0 : " + exactly);
			}
		}
	}

	/**
	 * 获取classpath下classname的版本号.
	 * 
	 * @return 返回版本号实例.
	 */
	private DeweyDecimal getVersion() {
		Class testClass = null;
		Package testPackage = null;
		try {
			// `Class.forName` loads and initializes the class through the class loader of this
			// task.
			testClass = Class.forName(this.className);
			testPackage = testClass.getPackage();
		} catch (Exception e) {
			// A null class means loading failed; otherwise the package lookup failed.
			if (testClass == null) {
				throw new BuildException(this.className + "is loaded.");
			}
			throw new BuildException(this.className + "is packaged");
		}
		// The implementation version comes from the package's manifest entry; when absent, "0.0"
		// is used.
		String ver = testPackage.getImplementationVersion();
		if (ver == null) {
			ver = "0.0";
		}
		// 去掉限定后缀再比较，如2.3.0-r540734、1.2.Final按2.3.0、1.2
		return new DeweyDecimal(ver.replaceFirst("^(\\d+(\\.\\d+)*).*$", "$1"));
	}

	/**
	 * @return 返回 atLeast
	 */
	public String getAtLeast() {
		return atLeast;
	}

	/**
	 * @param atLeast
	 *            要设置的 atLeast
	 */
	public void setAtLeast(String atLeast) {
		this.atLeast = atLeast;
	}

	/**
	 * @return 返回 exactly
	 */
	public String getExactly() {
		return exactly;
	}

	/**
	 * @param exactly
	 *            要设置的 exactly
	 */
	public void setExactly(String exactly) {
		this.exactly = exactly;
	}

	/**
	 * @return 返回 propertyname
	 */
	public String getProperty() {
		return propertyname;
	}

	/**
	 * @param propertyname
	 *            要设置的 propertyname
	 */
	public void setProperty(String propertyname) {
		// Backs the "property" attribute that `execute` requires whenever a comparison is set.
		this.propertyname = propertyname;
	}

	/**
	 * @return 返回 className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            要设置的 className
	 */
	public void setClassName(String className) {
		this.className = className;
	}
}
