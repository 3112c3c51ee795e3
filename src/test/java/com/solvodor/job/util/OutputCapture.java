/*
 * Runs a body with System.out or System.err redirected into a UTF-8 buffer and returns what it
 * printed; the old stream is put back in finally, so a body that throws leaves the stream restored
 * and returns nothing.
 */
package com.solvodor.job.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs code with System.out or System.err captured. */
class OutputCapture {

	interface Body {
		void run() throws Exception;
	}

	static String out(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	static String err(Body body) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true, "UTF-8"));
		try {
			body.run();
		} finally {
			System.setErr(old);
		}
		return buf.toString("UTF-8");
	}
}
