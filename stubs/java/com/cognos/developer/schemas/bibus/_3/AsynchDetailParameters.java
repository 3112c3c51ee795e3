package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchDetailParameters (see README, Cognos report jobs). */
public class AsynchDetailParameters extends AsynchDetail {
	final BaseParameter[] parameters;
	AsynchDetailParameters(BaseParameter[] parameters) { this.parameters = parameters; }
	public BaseParameter[] getParameters() { return parameters; }
}
