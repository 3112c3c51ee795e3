package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchOption (see README, Cognos report jobs). */
public class AsynchOption extends Option {
	AsynchOptionEnum name;
	public void setName(AsynchOptionEnum name) { this.name = name; }
}
