/*
 * Encodes bridge values as tagged bytes in both directions. writeValue picks a tag by testing the
 * value's type in a fixed order and writes its data after the tag, recursing into maps and object
 * arrays. readValue switches on the tag to rebuild the value. Requests and responses share this
 * path, and a request is checked to be a map only on reading. Numbers use DataOutputStream's
 * big-endian layout, and strings are an int byte count followed by UTF-8 bytes.
 */
package com.jalvivik.jnbcore.formatters.binary;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.formatters.Formatter;

/**
 * The bridge's binary encoding. Every value is a one-byte tag followed by its data: null, the
 * boxed primitives, String, arrays of primitives, of String and of any value, maps, .NET objects
 * (JNBDotNetObjID), Java objects (JNBObjID) and exceptions (type name and message). Maps are read
 * back as Hashtables, which drop the entries whose value is null. Requests and responses are both
 * one value: a request is a map, a response any value.
 */
public class BinaryFormatter implements Formatter {
	/**
	 * Writing and reading share these constants, so changing one changes the wire format; a tag
	 * readValue does not know fails with an IOException.
	 */
	static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6, FLOAT = 7,
			DOUBLE = 8, STRING = 9, MAP = 10, DOTNET_OBJECT = 11, JAVA_OBJECT = 12, EXCEPTION = 13,
			BOOLEAN_ARRAY = 20, BYTE_ARRAY = 21, SHORT_ARRAY = 22, CHAR_ARRAY = 23, INT_ARRAY = 24,
			LONG_ARRAY = 25, FLOAT_ARRAY = 26, DOUBLE_ARRAY = 27, STRING_ARRAY = 28, OBJECT_ARRAY = 29;

	public void serializeCall(OutputStream out, Map callInfo) throws IOException {
		// A request is written exactly like any value, so its bytes are the MAP tag, the entry
		// count and the entries.
		serializeResponse(out, callInfo);
	}

	public Object deserializeResponse(InputStream in) throws IOException {
		return readValue(new DataInputStream(in));
	}

	/**
	 * Reads a request map written by serializeCall.
	 */
	public Map deserializeCall(InputStream in) throws IOException {
		// Any other top-level value, such as a bare string or an exception, is refused with an
		// IOException.
		Object call = deserializeResponse(in);
		if (!(call instanceof Map))
			throw new IOException("A request must be a map");
		return (Map) call;
	}

	public void serializeResponse(OutputStream out, Object value) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		writeValue(dos, value);
		// Flushes so the bytes reach the caller's stream before returning; the wrapper is not
		// closed, so out stays open.
		dos.flush();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			// A length of -1 marks null, which no real byte count can equal.
			out.writeInt(-1);
			return;
		}
		byte[] bytes = s.getBytes("UTF-8");
		// The count is of UTF-8 bytes, not chars: "héllo" has a two-byte character, so it is
		// written as 6 followed by six bytes.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	/**
	 * The checks run in order, so earlier types win. String[] must be tested before Object[],
	 * because a String[] is also an Object[] and would otherwise take the per-element tagged form.
	 * A value matching none of the types is refused.
	 */
	private static void writeValue(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(NULL);
		} else if (v instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean(((Boolean) v).booleanValue());
		} else if (v instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte(((Byte) v).byteValue());
		} else if (v instanceof Short) {
			out.writeByte(SHORT);
			out.writeShort(((Short) v).shortValue());
		} else if (v instanceof Character) {
			out.writeByte(CHAR);
			out.writeChar(((Character) v).charValue());
		} else if (v instanceof Integer) {
			out.writeByte(INT);
			out.writeInt(((Integer) v).intValue());
		} else if (v instanceof Long) {
			out.writeByte(LONG);
			out.writeLong(((Long) v).longValue());
		} else if (v instanceof Float) {
			out.writeByte(FLOAT);
			out.writeFloat(((Float) v).floatValue());
		} else if (v instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble(((Double) v).doubleValue());
		} else if (v instanceof String) {
			out.writeByte(STRING);
			writeString(out, (String) v);
		} else if (v instanceof Map) {
			Map map = (Map) v;
			out.writeByte(MAP);
			// The size comes first, then each key and value as full tagged values, so keys may be
			// any encodable type and nested maps recurse.
			out.writeInt(map.size());
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				writeValue(out, e.getKey());
				writeValue(out, e.getValue());
			}
		} else if (v instanceof JNBDotNetObjID) {
			out.writeByte(DOTNET_OBJECT);
			out.writeLong(((JNBDotNetObjID) v).getObjID());
			writeString(out, ((JNBDotNetObjID) v).getClassName());
		} else if (v instanceof JNBObjID) {
			out.writeByte(JAVA_OBJECT);
			out.writeLong(((JNBObjID) v).getObjID());
		} else if (v instanceof Throwable) {
			out.writeByte(EXCEPTION);
			// A JNBException sends its .NET type name and any other Throwable its Java class name.
			// Only the type and message are written; the stack trace and cause are dropped.
			if (v instanceof JNBException) {
				writeString(out, ((JNBException) v).getDotNetType());
			} else {
				writeString(out, v.getClass().getName());
			}
			writeString(out, ((Throwable) v).getMessage());
		} else if (v instanceof boolean[]) {
			boolean[] a = (boolean[]) v;
			out.writeByte(BOOLEAN_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeBoolean(a[i]);
		} else if (v instanceof byte[]) {
			byte[] a = (byte[]) v;
			out.writeByte(BYTE_ARRAY);
			out.writeInt(a.length);
			out.write(a);
		} else if (v instanceof short[]) {
			short[] a = (short[]) v;
			out.writeByte(SHORT_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeShort(a[i]);
		} else if (v instanceof char[]) {
			char[] a = (char[]) v;
			out.writeByte(CHAR_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeChar(a[i]);
		} else if (v instanceof int[]) {
			int[] a = (int[]) v;
			out.writeByte(INT_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeInt(a[i]);
		} else if (v instanceof long[]) {
			long[] a = (long[]) v;
			out.writeByte(LONG_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeLong(a[i]);
		} else if (v instanceof float[]) {
			float[] a = (float[]) v;
			out.writeByte(FLOAT_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeFloat(a[i]);
		} else if (v instanceof double[]) {
			double[] a = (double[]) v;
			out.writeByte(DOUBLE_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				out.writeDouble(a[i]);
		} else if (v instanceof String[]) {
			String[] a = (String[]) v;
			out.writeByte(STRING_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				writeString(out, a[i]);
		} else if (v instanceof Object[]) {
			// Elements are full tagged values, so one Object[] can mix types and hold nulls,
			// arrays or maps.
			Object[] a = (Object[]) v;
			out.writeByte(OBJECT_ARRAY);
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++)
				writeValue(out, a[i]);
		} else {
			throw new IOException("The bridge cannot send a " + v.getClass().getName() + " by value");
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		int n;
		switch (tag) {
		case NULL:
			return null;
		case BOOLEAN:
			return Boolean.valueOf(in.readBoolean());
		case BYTE:
			return new Byte(in.readByte());
		case SHORT:
			return new Short(in.readShort());
		case CHAR:
			return new Character(in.readChar());
		case INT:
			return new Integer(in.readInt());
		case LONG:
			return new Long(in.readLong());
		case FLOAT:
			return new Float(in.readFloat());
		case DOUBLE:
			return new Double(in.readDouble());
		case STRING:
			return readString(in);
		case MAP:
			n = in.readInt();
			Hashtable map = new Hashtable();
			for (int i = 0; i < n; i++) {
				Object key = readValue(in);
				Object value = readValue(in);
				// Hashtable refuses null, so entries with a null key or value are skipped. For
				// example, {className=X, args=null} comes back holding only className, smaller
				// than the count n that was read.
				if (key != null && value != null)
					map.put(key, value);
			}
			return map;
		case DOTNET_OBJECT:
			long id = in.readLong();
			return new JNBDotNetObjID(id, readString(in));
		case JAVA_OBJECT:
			return new JNBObjID(in.readLong());
		case EXCEPTION:
			// Java evaluates arguments left to right, so the first string read is the type and the
			// second the message, matching the write order.
			return makeException(readString(in), readString(in));
		case BOOLEAN_ARRAY:
			boolean[] za = new boolean[in.readInt()];
			for (int i = 0; i < za.length; i++)
				za[i] = in.readBoolean();
			return za;
		case BYTE_ARRAY:
			// readFully blocks until the array is full or throws EOFException, unlike read, which
			// may stop early.
			byte[] ba = new byte[in.readInt()];
			in.readFully(ba);
			return ba;
		case SHORT_ARRAY:
			short[] sa = new short[in.readInt()];
			for (int i = 0; i < sa.length; i++)
				sa[i] = in.readShort();
			return sa;
		case CHAR_ARRAY:
			char[] ca = new char[in.readInt()];
			for (int i = 0; i < ca.length; i++)
				ca[i] = in.readChar();
			return ca;
		case INT_ARRAY:
			int[] ia = new int[in.readInt()];
			for (int i = 0; i < ia.length; i++)
				ia[i] = in.readInt();
			return ia;
		case LONG_ARRAY:
			long[] la = new long[in.readInt()];
			for (int i = 0; i < la.length; i++)
				la[i] = in.readLong();
			return la;
		case FLOAT_ARRAY:
			float[] fa = new float[in.readInt()];
			for (int i = 0; i < fa.length; i++)
				fa[i] = in.readFloat();
			return fa;
		case DOUBLE_ARRAY:
			double[] da = new double[in.readInt()];
			for (int i = 0; i < da.length; i++)
				da[i] = in.readDouble();
			return da;
		case STRING_ARRAY:
			String[] stra = new String[in.readInt()];
			for (int i = 0; i < stra.length; i++)
				stra[i] = readString(in);
			return stra;
		case OBJECT_ARRAY:
			Object[] oa = new Object[in.readInt()];
			for (int i = 0; i < oa.length; i++)
				oa[i] = readValue(in);
			return oa;
		default:
			throw new IOException("Unknown tag " + tag + " in a bridge message");
		}
	}

	/**
	 * An exception whose type is a Java Throwable with a String constructor comes back as that
	 * type; any other, such as a .NET exception type, as a JNBException.
	 */
	private static Throwable makeException(String type, String message) {
		try {
			// A name that is not a loadable Java class, such as System.ArgumentException, throws
			// here and falls through to JNBException.
			Class c = Class.forName(type);
			// Only Throwable types are built, and only through a public constructor taking one
			// String; a type without one throws NoSuchMethodException, which is caught below.
			if (Throwable.class.isAssignableFrom(c))
				return (Throwable) c.getConstructor(new Class[] {String.class}).newInstance(new Object[] {message});
		} catch (Exception e) {
			// not a Java exception type
		} catch (LinkageError e) {
			// not a Java exception type
		}
		return new JNBException(type, message);
	}
}
