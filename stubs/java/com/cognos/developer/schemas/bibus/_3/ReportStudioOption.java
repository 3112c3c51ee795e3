package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class ReportStudioOption (see README, Cognos report jobs). */
public class ReportStudioOption extends Option {
	ReportStudioOptionEnum name;
	public void setName(ReportStudioOptionEnum name) { this.name = name; }
}
