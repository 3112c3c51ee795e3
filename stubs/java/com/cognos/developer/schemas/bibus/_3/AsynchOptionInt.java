package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchOptionInt (see README, Cognos report jobs). */
public class AsynchOptionInt extends AsynchOption {
	int value;
	public void setValue(int value) { this.value = value; }
}
