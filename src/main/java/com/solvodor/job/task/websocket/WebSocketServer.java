/*
 * Runs a WebSocket server that keeps a set of client connections and hands client events to Ant
 * targets. When a client connects or sends text, an antcallback task runs the target named by
 * setOnOpen or setOnData, and any property named return@ plus that target name is sent back to the
 * client. Binary messages and message fragments are echoed unchanged. Target calls need setProject
 * first; without a project they fail inside the try and are only logged.
 */
package com.solvodor.job.task.websocket;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;

import net.sf.antcontrib.logic.AntCallBack;
import net.sf.antcontrib.logic.ProjectDelegate;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Property;
import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.FrameBuilder;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;

public class WebSocketServer extends  org.java_websocket.server.WebSocketServer {
	/**
	 * Static, so it is shared by every instance in the JVM; onOpen raises it and onClose lowers
	 * it.
	 */
	private static int counter = 0;
	private Project project = null;
	/**
	 * Filled in onOpen and emptied by onClose, or by broadcast when it finds a connection closed
	 * or closing.
	 */
	private HashSet<WebSocket> connections = new HashSet<WebSocket>();
	private String onData = null;
	private String onOpen = null;
	
	/**
	 * Listens on all local addresses at the given port and offers the single draft d as the only
	 * protocol version to negotiate.
	 */
	public WebSocketServer( int port, Draft d ) throws UnknownHostException {
		super( new InetSocketAddress( port ), Collections.singletonList( d ) );
	}

	public WebSocketServer( InetSocketAddress address, Draft d ) {
		super( address, Collections.singletonList( d ) );
	}
	
	public void broadcast(String msg){
		// Copies the set into an array first, so broadcast can remove entries from connections
		// while it loops.
		WebSocket[] cs = connections.toArray(new WebSocket[0]);
		for(int i=0;i<cs.length;i++){
			try{
				if(cs[i].isOpen()){
					cs[i].send(msg);
				}else if(cs[i].isClosed() || cs[i].isClosing()){
					// A connection that is still connecting is neither sent to nor removed, so it
					// stays in the set for later broadcasts.
					connections.remove(cs[i]);
				}
			}catch(Exception ex){
			}
		}
	}

	@Override
	public void onOpen( WebSocket conn, ClientHandshake handshake ) {
		connections.add(conn);
		this.counter ++;
		log("Opened connection number: "+ this.counter);
		if(this.onOpen==null)return;
		try{
			// Each event creates a new antcallback task. For a target named greet, the reply is
			// read from the property return@greet.
			AntCallBack task = (AntCallBack)this.project.createTask("antcallback");
			task.setTarget(this.onOpen);
			task.execute();
			// The reply is read from this call's own subproject, not from the shared project.
			String ret = ((ProjectDelegate)task.getProject()).getSubproject().getProperty("return@"+ this.onOpen);
			// No reply is sent when the target leaves no return property.
			if(ret!=null)conn.send(ret);
		}catch(Exception ex){
			log("call target ["+ this.onOpen +"]: "+ ex.getMessage(), Project.MSG_ERR);
		}
	}

	@Override
	public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
		connections.remove(conn);
		this.counter --;
		log("Opened connection number: "+ this.counter);
	}

	@Override
	public void onError( WebSocket conn, Exception ex ) {
		log("WebSocket Error: "+ ex.getMessage(), Project.MSG_ERR);
	}

	@Override
	public void onMessage( WebSocket conn, String message ) {
		if(this.onData==null)return;
		try{
			AntCallBack task = (AntCallBack)this.project.createTask("antcallback");
			// The client's text reaches the target as the parameter property named data.
			Property p = task.createParam();
			p.setName("data");
			p.setValue(message);
			task.setTarget(this.onData);
			task.execute();
			String ret = ((ProjectDelegate)task.getProject()).getSubproject().getProperty("return@"+ this.onData);
			if(ret!=null)conn.send(ret);
		}catch(Exception ex){
			log("call target ["+ this.onData +"]: "+ ex.getMessage(), Project.MSG_ERR);
		}
	}
	@Override
	public void onMessage( WebSocket conn, ByteBuffer blob ) {
		// Binary frames go back to the sender as they arrived.
		conn.send( blob );
	}
	@Override
	public void onWebsocketMessageFragment( WebSocket conn, Framedata frame ) {
		FrameBuilder builder = (FrameBuilder) frame;
		// Clears the mask flag before echoing the fragment, because frames sent from a server are
		// unmasked under the WebSocket protocol.
		builder.setTransferemasked( false );
		conn.sendFrame( frame );
	}
	public static WebSocketServer getInstance(int port) throws Exception {
		// start runs the server loop on its own thread, so this returns at once with a running
		// server.
		WebSocketServer ws = new WebSocketServer(port, new Draft_17());
		ws.start();
		return ws;
	}

	public static void main(String[] args) throws UnknownHostException {
		WebSocketImpl.DEBUG = false;
		int port;
		try {
			// A missing or non-numeric first argument falls back to port 9003.
			port = new Integer( args[ 0 ] );
		} catch ( Exception e ) {
			System.out.println( "No port specified. Defaulting to 9003" );
			port = 9003;
		}
		WebSocketServer s = new WebSocketServer( port, new Draft_17() );
		s.start();
	}
	public void log(String msg){
		log(msg,Project.MSG_INFO);
	}
	public void setProject(Project project) {
		this.project = project;
	}
	public void log(String msg, int level){
		// With no Ant project set, the message goes to standard output and the level is ignored.
		if(this.project!=null)this.project.log(msg, level);
		else System.out.println(msg);
	}
	public void setOnData(String onData) {
		this.onData = onData;
	}
	public void setOnOpen(String onOpen) {
		this.onOpen = onOpen;
	}
}
