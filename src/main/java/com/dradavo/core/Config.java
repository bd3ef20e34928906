/*
 * Loads config.properties from the class path once, on the first lookup, and answers every key
 * from that cached set; when the file is absent the set stays empty and every lookup returns null.
 */
package com.dradavo.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取类路径下的系统配置文件 config.properties
 */
public class Config {

	private static Properties properties;

	/**
	 * Synchronized so that concurrent first calls load the file only once.
	 */
	public static synchronized String getValue(String key) {
		if (properties == null) {
			properties = new Properties();
			InputStream in = Config.class.getClassLoader().getResourceAsStream("config.properties");
			if (in != null) {
				try {
					properties.load(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return properties.getProperty(key);
	}
}
