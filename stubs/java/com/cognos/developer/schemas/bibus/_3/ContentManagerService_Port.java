package com.cognos.developer.schemas.bibus._3;

import java.rmi.RemoteException;

/** Stand-in for the Cognos 8 SDK port type ContentManagerService_Port (see README, Cognos report jobs). */
public interface ContentManagerService_Port {
	void logon(String namespace, String user, String password) throws RemoteException;
	BaseClass[] query(SearchPathMultipleObject path, PropEnum[] props, Sort[] sort, QueryOptions options) throws RemoteException;
	BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException;
}
