package com.jalvivik.jnbcore.clientTransports;

/**
 * Thrown when a transport cannot reach the .NET side or loses the connection.
 */
public class ClientTransportException extends Exception {
	public ClientTransportException(String message) {
		super(message);
	}

	public ClientTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
