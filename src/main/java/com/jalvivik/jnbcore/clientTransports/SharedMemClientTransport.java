/*
 * Carries a call to a .NET master running in this same process. sendRequest wraps the serialized
 * request in an uncompressed frame, passes it to SharedMemRequestHandler.javaEntry, and stores the
 * frame it gets back. getResponse then unwraps that frame's payload, so it must follow
 * sendRequest. open, close and dontCompress do nothing, since there is no connection and frames
 * are never compressed.
 */
package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

/**
 * Hands a request to the .NET master that runs in this process (SharedMemRequestHandler.javaEntry)
 * and takes its response back, in the same frames as TCP but with no socket.
 */
public class SharedMemClientTransport implements ClientTransport {
	/**
	 * Holds the last response frame and is not cleared on reading, so getResponse returns the same
	 * payload until the next sendRequest.
	 */
	private byte[] response = null;

	public void open(String host, int port) {
	}

	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException {
		SharedMemRequestHandler.JavaEntry entry = SharedMemRequestHandler.javaEntry;
		// Both the flag and the entry must be set; either one alone is refused.
		if (!SharedMemRequestHandler.dotNetIsMaster || entry == null)
			throw new ClientTransportException("No .NET master runs in this process, so shared memory cannot carry " + methodName);
		try {
			response = entry.call(Frames.toBytes(methodName, request.toByteArray(), false));
		} catch (IOException e) {
			throw new ClientTransportException("The .NET master failed on " + methodName + ": " + e.getMessage(), e);
		}
	}

	public ByteArrayInputStream getResponse() throws ClientTransportException {
		try {
			Frames.Frame frame = response == null ? null : Frames.read(new ByteArrayInputStream(response));
			if (frame == null)
				throw new ClientTransportException("The .NET master gave no response");
			return new ByteArrayInputStream(frame.payload);
		} catch (IOException e) {
			throw new ClientTransportException("Bad response from the .NET master: " + e.getMessage(), e);
		}
	}

	public void close() {
	}

	public void dontCompress() {
	}

	public boolean isSocketBased() {
		return false;
	}
}
