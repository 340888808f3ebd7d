package com.jalvivik.jnbcore.formatters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Turns a request map into bytes for the other side, and its response bytes back into a value.
 */
public interface Formatter {
	void serializeCall(OutputStream out, Map callInfo) throws IOException;

	Object deserializeResponse(InputStream in) throws IOException;
}
