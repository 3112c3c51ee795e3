package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class BaseClass (see README, Cognos report jobs). */
public class BaseClass implements Cloneable {
	StringProp searchPath;
	TokenProp defaultName;
	public StringProp getSearchPath() { return searchPath; }
	public void setSearchPath(StringProp searchPath) { this.searchPath = searchPath; }
	public TokenProp getDefaultName() { return defaultName; }

	BaseClass copy() {
		try {
			return (BaseClass) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
