package com.cognos.developer.schemas.bibus._3;

import java.rmi.RemoteException;

/** Stand-in for the Cognos 8 SDK port type CognosReportNetPortType (see README, Cognos report jobs). */
public interface CognosReportNetPortType extends ContentManagerService_Port, ReportService_Port {
	BaseClass[] query(String path, PropEnum[] props, Sort[] sort, QueryOptions options) throws RemoteException;
	BaseClass[] add(String parent, BaseClass[] objects, AddOptions options) throws RemoteException;
	BaseClass[] update(BaseClass[] objects) throws RemoteException;
	int trigger(String eventName) throws RemoteException;
}
