/*
 * Starts each report service named in the comma-separated services property by reflection,
 * building any constructor arguments from configuration.
 */
package com.solvodor.job.task.report;

import com.solvodor.job.task.report.base.IReportServer;
import com.solvodor.job.util.BaseConfig;

import java.lang.reflect.Constructor;

/**
 * 服务启动工厂类
 * 
 */
public class ReportServerFactory {

	/**
	 * 启动服务
	 */
	public static void startServices() {
		String service = BaseConfig.getProperty("services");
		String[] services = service.split(",");

		for (int i = 0; i < services.length; i++) {
			try {
				IReportServer report = null;
				Class clazz = Class.forName(services[i]);
				Constructor[] cs = clazz.getConstructors();
				// Every public constructor is used in turn, and each one produces its own started
				// instance.
				for (int j = 0; j < cs.length; j++) {
					Class[] p = cs[j].getParameterTypes();
					// Each parameter type's class name is looked up as a property naming the class
					// to create with its no-argument constructor.
					if (p.length > 0) {
						// 处理传递参数
						Object[] temp = new Object[p.length];
						for (int k = 0; k < p.length; k++) {
							Class c = Class.forName(BaseConfig.getProperty(p[k].getName()));
							temp[k] = c.newInstance();
						}
						report = (IReportServer) cs[j].newInstance(temp);
					} else {
						report = (IReportServer) clazz.newInstance();
					}
					report.start();
					System.out.println("启动服务:" + services[i] + "成功!");
					System.out.println("版本>>>>" + cs[j].getModifiers());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
