/*
 * Ant task that sends one message over TCP and waits for one reply. It opens a socket to
 * machine:port, writes an optional length header built by NetUtils.getHeader, then the encoded
 * message. It then reads 1 KB chunks until NetUtils.isMessageOk reports the reply complete. The
 * reply body, with the header bytes skipped, goes into the project user property named by
 * response. Header size, header format and charset must match the peer's, such as NetServerTask's.
 */
package com.solvodor.job.task.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class NetClientTask extends Task {

	private String machine;
	private int port;
	/**
	 * Read timeout in milliseconds; zero or less leaves the socket's default in place.
	 */
	private int timeout = 500;
	/**
	 * Zero means no length header is written and the first non-empty read is taken as the whole
	 * reply.
	 */
	private int headSize = 0;
	private String message = null;
	private String response = null;
	private String headEncode = "2";
	private Socket socket;
	private OutputStream os;
	private InputStream is;
	/**
	 * Set only once the socket and both streams exist, so the finally block closes nothing when
	 * connecting fails.
	 */
	private boolean connected;
	private String encoding = Charset.defaultCharset().name();
	private boolean debug = false;

	@Override
	public void execute() throws BuildException {
		try {
			// With no message there is nothing to send, so no connection is opened.
			if (message == null) {
				return;
			}
			process();
		} catch (Exception ex) {
			this.log(ex.getMessage());
		}
	}

	public void process() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			socket = new Socket(this.machine, this.port);
			os = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(socket.getInputStream());
			connected = true;
			try {
				if (headSize > 0) {
					byte[] b = NetUtils.getHeader(this.message, encoding,
							headSize, headEncode);
					os.write(b);
				}
				os.write(this.message.getBytes(encoding));

				os.flush();
				byte[] retrunBytes = new byte[1024];
				int len;
				// The timeout is applied only after the request is sent, so it bounds the wait for
				// the reply; when it expires, the read throws and the exception is logged below.
				if (this.timeout > 0) {
					socket.setSoTimeout(this.timeout);
				}
				while ((len = is.read(retrunBytes)) > 0) {
					baos.write(retrunBytes, 0, len);

					if (NetUtils.isMessageOk(baos, headSize, headEncode)) {
						// Decoding starts at headSize so the length prefix is left out of the
						// stored value.
						String s = new String(baos.toByteArray(), headSize,
								baos.size() - headSize, encoding);
						if (isDebug()) {
							log("Receive:"
									+ s
									+ "("
									+ NetUtils.escapeString(s,
											encoding) + ")");
						}

						if (response != null) {
							this.getProject().setUserProperty(response,
									s);
						}
						return;
					}
				}

			} catch (Exception e) {
				this.log(e.getMessage());
			}
		} finally {
			baos.close();

			if (this.connected) {
				try {
					if (os != null) {
						os.close();
					}
					os = null;
				} catch (IOException e) {
				}

				try {
					if (is != null){
						is.close();
					}
					is = null;
				} catch (IOException e) {
				}

				try {
					if (this.socket != null) {
						this.socket.close();
					}
					this.socket = null;

				} catch (IOException e) {
				}
			}
		}
	}

	public String getMachine() {
		return machine;
	}

	public void setMachine(String machine) {
		this.machine = machine;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setHeadSize(int headSize) {
		this.headSize = headSize;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getHeadEncode() {
		return headEncode;
	}

	public void setHeadEncode(String headEncode) {
		this.headEncode = headEncode;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
}
