package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class ReportStudioOptionSearchPathSingleObject (see README, Cognos report jobs). */
public class ReportStudioOptionSearchPathSingleObject extends ReportStudioOption {
	SearchPathSingleObject value;
	public void setValue(SearchPathSingleObject value) { this.value = value; }
}
