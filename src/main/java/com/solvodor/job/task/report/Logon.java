/*
 * Thin wrappers over the Cognos content manager port that return false on RemoteException instead
 * of passing it on.
 */
package com.solvodor.job.task.report;

import com.cognos.developer.schemas.bibus._3.ContentManagerService_Port;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.Sort;

import java.rmi.RemoteException;

/**
 * Cognos登录
 */
public class Logon {

	/**
	 * 匿名访问测试：不登录能查询内容库时返回true
	 */
	public static boolean doTestForAnonymous(ContentManagerService_Port cmService) {
		try {
			// Any successful query of /content counts as anonymous access. The result itself is
			// ignored.
			cmService.query(new SearchPathMultipleObject("/content"), new PropEnum[] { PropEnum.searchPath },
					new Sort[0], new QueryOptions());
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * 用给定的命名空间、用户和密码登录，成功返回true
	 */
	public boolean logon(ContentManagerService_Port cmService, String namespace, String user, String password) {
		try {
			cmService.logon(namespace, user, password);
			return true;
		} catch (RemoteException e) {
			// The failure reason goes only to standard output, and the caller sees just false.
			System.out.println("登录失败:" + e.getMessage());
			return false;
		}
	}
}
