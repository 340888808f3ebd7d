package com.jalvivik.jnbcore;

/**
 * Thrown when the bridge cannot reach or set up a .NET side.
 */
public class DotNetSideException extends Exception {
	public DotNetSideException(String message) {
		super(message);
	}

	public DotNetSideException(String message, Throwable cause) {
		super(message, cause);
	}
}
