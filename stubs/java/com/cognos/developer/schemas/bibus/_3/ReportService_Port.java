package com.cognos.developer.schemas.bibus._3;

import java.rmi.RemoteException;

/** Stand-in for the Cognos 8 SDK port type ReportService_Port (see README, Cognos report jobs). */
public interface ReportService_Port {
	AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException;
	AsynchReply getParameters(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException;
	AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;
}
