package com.jalvivik.jnbcore;

import java.util.Map;

/**
 * Turns an exception that came back from the .NET side into the exception that Java code sees.
 */
public class ExceptionFactory {
	private ExceptionFactory() {
	}

	/**
	 * Throws the Java form of a .NET exception: the JNBException, which carries the .NET type
	 * name and message.
	 *
	 * @param e the exception that came back from the .NET side
	 * @param objMap the table of live .NET proxies (id to proxy)
	 */
	public static void throwException(JNBException e, Map objMap) {
		throw e;
	}
}
