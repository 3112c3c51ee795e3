package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the Cognos 8 SDK service locator CognosReportNetServiceLocator (see README, Cognos
 * report jobs). It serves only file: URLs naming a content store file; each call hands out a new
 * in-process port, i.e. a new session.
 */
public class CognosReportNetServiceLocator {
	public CognosReportNetPortType getCognosReportNetPort(URL url) throws ServiceException {
		if (!"file".equals(url.getProtocol())) {
			throw new ServiceException("no content store at " + url + " (the stand-in serves file: URLs of a content store file)");
		}
		try {
			return new ContentStore.Port(ContentStore.at(url));
		} catch (Exception e) {
			throw new ServiceException("cannot read the content store " + url + ": " + e, e);
		}
	}
}
