package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class Account (see README, Cognos report jobs). */
public class Account extends BaseClass {
	/** the password the content store checks at logon */
	String password;
}
