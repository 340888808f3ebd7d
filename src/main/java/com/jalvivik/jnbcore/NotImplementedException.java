package com.jalvivik.jnbcore;

/**
 * Thrown by generated proxy members that the bridge does not support.
 */
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
		super("This member is not supported by the bridge");
	}
}
