package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchRequest (see README, Cognos report jobs). */
public class AsynchRequest {
	/** the answer of the conversation, handed out by wait */
	final AsynchReply reply;
	AsynchRequest(AsynchReply reply) { this.reply = reply; }
}
