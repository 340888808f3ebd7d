/*
 * Sends one request frame over a socket and reads one frame back as the response. Calls must run
 * open, sendRequest, getResponse and close in that order; sendRequest before open fails on the
 * null socket. Frames are compressed unless dontCompress was called before sending.
 */
package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Sends one request over a TCP connection to the .NET side, framed by Frames.
 */
public class TcpClientTransport implements ClientTransport {
	private Socket socket = null;
	private boolean compress = true;

	public void open(String host, int port) throws ClientTransportException {
		try {
			socket = new Socket(host, port);
			// Turns off Nagle's delay so a small request frame goes out at once instead of waiting
			// to be joined with later data.
			socket.setTcpNoDelay(true);
		} catch (IOException e) {
			throw new ClientTransportException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}

	public void sendRequest(ByteArrayOutputStream request, String methodName) throws ClientTransportException {
		try {
			Frames.write(socket.getOutputStream(), methodName, request.toByteArray(), compress);
		} catch (IOException e) {
			throw new ClientTransportException("Cannot send " + methodName + ": " + e.getMessage(), e);
		}
	}

	public ByteArrayInputStream getResponse() throws ClientTransportException {
		try {
			Frames.Frame frame = Frames.read(socket.getInputStream());
			// Frames.read returns null at end of stream, meaning the peer closed before any frame
			// arrived.
			if (frame == null)
				throw new ClientTransportException("The .NET side closed the connection without a response");
			return new ByteArrayInputStream(frame.payload);
		} catch (IOException e) {
			throw new ClientTransportException("Cannot read the response: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
		// Clearing the field makes a second close a no-op.
		socket = null;
	}

	public void dontCompress() {
		compress = false;
	}

	public boolean isSocketBased() {
		return true;
	}
}
