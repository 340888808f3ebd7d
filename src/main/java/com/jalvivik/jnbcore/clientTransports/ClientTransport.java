package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Carries one request to the .NET side and brings its response back.
 */
public interface ClientTransport {
	/**
	 * Connects to the .NET side; transports with no connection do nothing.
	 */
	void open(String host, int port) throws ClientTransportException;

	/**
	 * Sends the serialized request under its dispatch name.
	 */
	void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException;

	/**
	 * Waits for and returns the serialized response to the request sent last.
	 */
	ByteArrayInputStream getResponse() throws ClientTransportException;

	void close();

	/**
	 * Sends the requests uncompressed, for .NET sides that cannot read compressed frames.
	 */
	void dontCompress();

	boolean isSocketBased();
}
