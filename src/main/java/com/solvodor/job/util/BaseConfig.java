/*
 * Reads config/baseConfig.properties from the classpath once, as UTF-8, and answers key lookups
 * from it.
 */
package com.solvodor.job.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 系统配置，读取classpath下的config/baseConfig.properties（UTF-8）
 */
public class BaseConfig {

	private static final Properties props = new Properties();

	static {
		try {
			InputStream is = BaseConfig.class.getClassLoader().getResourceAsStream("config/baseConfig.properties");
			try {
				props.load(new InputStreamReader(is, "UTF-8"));
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// A missing or unreadable file fails class initialization, so every later use of the
			// class fails too.
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String key) {
		return props.getProperty(key);
	}
}
