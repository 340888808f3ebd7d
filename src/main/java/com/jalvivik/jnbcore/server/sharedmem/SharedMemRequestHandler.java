package com.jalvivik.jnbcore.server.sharedmem;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.jalvivik.jnbcore.JNBDispatcher;
import com.jalvivik.jnbcore.clientTransports.Frames;

/**
 * Shared-memory mode, where the .NET process loaded the JVM and is master. The master sets
 * dotNetIsMaster and javaEntry; Java then hands its requests to javaEntry (see
 * SharedMemClientTransport), and the master hands its requests to Java through handleRequest.
 * Both directions carry the same frames as TCP.
 */
public class SharedMemRequestHandler {
	/**
	 * True when the .NET process that loaded this JVM is the master.
	 */
	public static boolean dotNetIsMaster = false;

	/**
	 * The master's entry point for requests from Java.
	 */
	public static JavaEntry javaEntry = null;

	/**
	 * Takes one request frame and returns the response frame.
	 */
	public interface JavaEntry {
		byte[] call(byte[] requestFrame) throws IOException;
	}

	private SharedMemRequestHandler() {
	}

	/**
	 * Runs a request frame from the .NET master through the Java side's dispatcher and returns
	 * the response frame.
	 */
	public static byte[] handleRequest(byte[] requestFrame) throws IOException {
		Frames.Frame frame = Frames.read(new ByteArrayInputStream(requestFrame));
		if (frame == null)
			throw new IOException("empty request frame");
		return Frames.toBytes(frame.name, JNBDispatcher.dispatch(frame.payload), false);
	}
}
