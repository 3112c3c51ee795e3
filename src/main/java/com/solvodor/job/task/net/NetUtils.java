/*
 * Helpers for the length-prefixed framing shared by the client and server tasks: the header holds
 * the body's byte count, either as decimal digits (headEncode 10) or as a big-endian binary number
 * (headEncode 2).
 */
package com.solvodor.job.task.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class NetUtils {

	/**
	 * Reports whether msg holds a complete message; headSize 0 always counts as complete, and any
	 * headEncode other than 10 or 2 returns true.
	 */
	public static boolean isMessageOk(ByteArrayOutputStream msg, int headSize,
			String headEncode) {
		if (headSize == 0)
			return true;
		if (msg.size() >= headSize) {
			if ("10".equals(headEncode)) {
				// A header of headSize 4 reading 0012 means a 12-byte body, so the message is
				// complete at 16 bytes.
				String lenStr = msg.toString().substring(0, headSize);
				int len = Integer.parseInt(lenStr);
				if (msg.size() - headSize - len >= 0) {
					return true;
				} else {
					return false;
				}
			} else if ("2".equals(headEncode)) {
				byte[] bs = msg.toByteArray();
				int len = 0;
				// header bytes are unsigned, big-endian
				if (headSize == 1) {
					len = (bs[0] & 0xFF);
				} else if (headSize == 2) {
					len = ((bs[0] & 0xFF) * 256) + (bs[1] & 0xFF);
				} else if (headSize == 3) {
					len = ((bs[0] & 0xFF) * 256 * 256) + ((bs[1] & 0xFF) * 256)
							+ (bs[2] & 0xFF);
				} else if (headSize == 4) {
					len = ((bs[0] & 0xFF) * 256 * 256 * 256)
							+ ((bs[1] & 0xFF) * 256 * 256)
							+ ((bs[2] & 0xFF) * 256) + (bs[3] & 0xFF);
				}

				if (msg.size() - headSize - len >= 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	public static byte[] getHeader(String msg, String encoding,
			int headSize, String headEncode) throws UnsupportedEncodingException {
		// Counts encoded bytes, not characters, so the header matches what the peer reads.
		int len = msg.getBytes(encoding).length;
		byte[] b;
		if ("10".equals(headEncode)) {
			// Pads with zeros, then keeps the rightmost headSize characters: len 12 with headSize
			// 4 gives 000012, then 0012.
			String rst = StringUtils.repeat("0", headSize);
			rst = rst + len;
			rst = StringUtils.right(rst, headSize);
			return rst.getBytes();
		} else {
			// Big-endian binary count in headSize bytes: len 300 with headSize 3 gives 0x00 0x01 0x2C.
			b = new byte[headSize];
			for (int i = headSize - 1; i >= 0; i--, len = len / 256) {
				b[i] = (byte) (len % 256);
			}
		}
		
		return b;
	}
	
	public static String escapeString(String str, String encoding)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(str, encoding);
	}

}
