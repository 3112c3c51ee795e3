package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class RunOptionSaveAs (see README, Cognos report jobs). */
public class RunOptionSaveAs extends RunOption {
	ReportSaveAsEnum objectClass;
	public void setObjectClass(ReportSaveAsEnum objectClass) { this.objectClass = objectClass; }
	MultilingualToken[] objectName;
	public void setObjectName(MultilingualToken[] objectName) { this.objectName = objectName; }
	String parentSearchPath;
	public void setParentSearchPath(String parentSearchPath) { this.parentSearchPath = parentSearchPath; }
}
