/*
 * Wraps an Axis fault and reads from it the message, the fault code, the detail node values and a
 * shortened text form built from the fault dump.
 */
package com.solvodor.job.task.report;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;

/**
 * Cognos服务Axis异常处理
 */

public class CognosException {
	private AxisFault _exception = null;

	public CognosException(AxisFault ex) {
		_exception = ex;
	}

	public String getMessage() {
		return _exception.getMessage();
	}

	public String getErrorCode() {
		return _exception.getFaultCode().toString();
	}

	public String[] getDetails() {
		Element[] faultDetails = _exception.getFaultDetails();
		String[] details = new String[faultDetails.length];
		for (int i = 0; i < faultDetails.length; i++)
			details[i] = faultDetails[i].getNodeValue();
		return details;
	}

	public String toString() {
		String msg = "";
		msg = _exception.dumpToString();
		int pos = msg.indexOf("<messageString>");
		// 只截取messageString节点内容
		if (pos >= 0 && pos + "<messageString>".length() < msg.length()) {
			if (pos + "<messageString>".length() < msg
					.indexOf("</messageString>")) {
				msg = msg.substring(pos + "<messageString>".length(), msg
						.indexOf("</messageString>"));
			}
		}
		return msg;
	}

	public static String convertToString(AxisFault ex) {
		CognosException exception = new CognosException(ex);
		return exception.toString();
	}
}
