package com.jalvivik.jnbcore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Java side's settings, read from a properties file (see PropertiesConstants for the keys).
 * The settings of the running Java side are kept in current.
 */
public class JavaSideProperties extends Properties {
	/**
	 * The settings that the Java side runs with; set by JNBMain.runJNBMain.
	 */
	static JavaSideProperties current = null;

	public JavaSideProperties() {
	}

	/**
	 * Loads the settings from the given properties file.
	 */
	public JavaSideProperties(String file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns the value of a setting: a system property of that name wins over the running
	 * Java side's settings, which win over the default.
	 */
	public static String getFromPropertiesOrSystem(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null && current != null)
			value = current.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}
}
