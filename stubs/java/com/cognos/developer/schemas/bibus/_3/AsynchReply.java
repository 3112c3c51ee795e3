package com.cognos.developer.schemas.bibus._3;

/** Stand-in for the Cognos 8 SDK class AsynchReply (see README, Cognos report jobs). */
public class AsynchReply {
	final AsynchReplyStatusEnum status;
	final AsynchDetail[] details;
	final AsynchRequest primaryRequest;
	AsynchReply(AsynchReplyStatusEnum status, AsynchDetail[] details, AsynchRequest primaryRequest) {
		this.status = status;
		this.details = details;
		this.primaryRequest = primaryRequest;
	}
	public AsynchReplyStatusEnum getStatus() { return status; }
	public AsynchDetail[] getDetails() { return details; }
	public AsynchRequest getPrimaryRequest() { return primaryRequest; }
}
