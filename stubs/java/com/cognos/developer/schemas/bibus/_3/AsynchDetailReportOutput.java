package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchDetailReportOutput (see README, Cognos report jobs). */
public class AsynchDetailReportOutput extends AsynchDetail {
	final String[] outputPages;
	AsynchDetailReportOutput(String[] outputPages) { this.outputPages = outputPages; }
	public String[] getOutputPages() { return outputPages; }
}
