/*
 * Provides an Ant task that starts a WebSocket server on port (10078 unless set) and stores it as
 * a project reference under refId. When refId already names a stored server and broadcast is set,
 * it sends that text to the server's clients instead of starting a new server.
 */
package com.solvodor.job.task.websocket;

import org.apache.tools.ant.Task;

public class WebSocketServerTask extends Task {
	private int port = 10078;
	private String refId = null;
	private String broadcast = null;
	private String onData = null;
	private String onOpen = null;
	
	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}

	public void execute(){
		try{
			WebSocketServer ws = null;
			if(refId!=null){
				ws = (WebSocketServer)getProject().getReference(refId);
			}
			// A broadcast with no stored server falls through and starts a new server.
			if(ws!=null && broadcast!=null){
				ws.broadcast(broadcast);
				return;
			}
			ws = WebSocketServer.getInstance(this.port);
			getProject().log("init WebSocket Server port: "+ this.port);
			ws.setProject(getProject());
			ws.setOnData(this.onData);
			ws.setOnOpen(this.onOpen);
			getProject().addReference(refId, ws);
		}catch(Exception ex){
			// Failures are only logged, so the build goes on.
			getProject().log(ex.getMessage());
		}
	}
	public void setOnData(String onData) {
		this.onData = onData;
	}
	public void setOnOpen(String onOpen) {
		this.onOpen = onOpen;
	}

}
