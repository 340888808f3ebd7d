package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The bridge's framing, used by the client transports, the Java-side server and the .NET side
 * alike. A frame is the dispatch name (int length and UTF-8 bytes), a byte that is 1 when the
 * payload is deflated, the payload's length as sent, and the payload.
 */
public final class Frames {
	private Frames() {
	}

	/**
	 * One frame as read.
	 */
	public static class Frame {
		public final String name;
		public final byte[] payload;
		public final boolean compressed;

		Frame(String name, byte[] payload, boolean compressed) {
			this.name = name;
			this.payload = payload;
			this.compressed = compressed;
		}
	}

	public static void write(OutputStream out, String name, byte[] payload, boolean compress) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		byte[] nameBytes = (name == null ? "" : name).getBytes("UTF-8");
		byte[] body = compress ? deflate(payload) : payload;
		dos.writeInt(nameBytes.length);
		dos.write(nameBytes);
		dos.writeByte(compress ? 1 : 0);
		dos.writeInt(body.length);
		dos.write(body);
		dos.flush();
	}

	public static byte[] toBytes(String name, byte[] payload, boolean compress) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out, name, payload, compress);
		return out.toByteArray();
	}

	/**
	 * Reads one frame, or returns null when the stream ends before a frame starts.
	 */
	public static Frame read(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		int nameLength;
		try {
			nameLength = dis.readInt();
		} catch (EOFException e) {
			return null;
		}
		byte[] nameBytes = new byte[nameLength];
		dis.readFully(nameBytes);
		boolean compressed = dis.readByte() == 1;
		byte[] body = new byte[dis.readInt()];
		dis.readFully(body);
		return new Frame(new String(nameBytes, "UTF-8"), compressed ? inflate(body) : body, compressed);
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("truncated compressed frame");
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException("bad compressed frame", e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
