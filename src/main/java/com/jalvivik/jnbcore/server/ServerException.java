package com.jalvivik.jnbcore.server;

/**
 * Thrown when the Java-side server cannot start or stop.
 */
public class ServerException extends Exception {
	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
