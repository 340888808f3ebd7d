/*
 * Checks the binary encoding by writing each kind of value with serializeResponse and reading it
 * back. Also checks that Frames keeps a frame's name, compression flag and payload.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.jalvivik.jnbcore.clientTransports.Frames;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;

/**
 * The bridge's binary encoding and framing.
 */
public class BinaryFormatterTest {
	/**
	 * Uses a fresh formatter and buffer on every call, so each round trip starts from an empty
	 * stream.
	 */
	private static Object roundTrip(Object value) throws Exception {
		BinaryFormatter formatter = new BinaryFormatter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		formatter.serializeResponse(out, value);
		return formatter.deserializeResponse(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void everyTagRoundTrips() throws Exception {
		Object[] values = {null, Boolean.TRUE, new Byte((byte) -3), new Short((short) 300), new Character('x'),
				new Integer(-7), new Long(1L << 40), new Float(1.5f), new Double(-2.25), "h\u00e9llo"};
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], roundTrip(values[i]));
		assertArrayEquals(new boolean[] {true, false}, (boolean[]) roundTrip(new boolean[] {true, false}));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(new byte[] {1, 2}));
		assertArrayEquals(new short[] {3}, (short[]) roundTrip(new short[] {3}));
		assertArrayEquals(new char[] {'a'}, (char[]) roundTrip(new char[] {'a'}));
		assertArrayEquals(new int[] {4, 5}, (int[]) roundTrip(new int[] {4, 5}));
		assertArrayEquals(new long[] {6}, (long[]) roundTrip(new long[] {6}));
		assertArrayEquals(new float[] {7f}, (float[]) roundTrip(new float[] {7f}), 0f);
		assertArrayEquals(new double[] {8d}, (double[]) roundTrip(new double[] {8d}), 0d);
		// The null element exercises the -1 length that marks a null string; the Object[] mixes
		// several tags in one array.
		assertArrayEquals(new String[] {"a", null}, (String[]) roundTrip(new String[] {"a", null}));
		assertArrayEquals(new Object[] {"a", new Integer(1), null}, (Object[]) roundTrip(new Object[] {"a", new Integer(1), null}));
		JNBDotNetObjID dotNet = (JNBDotNetObjID) roundTrip(new JNBDotNetObjID(9, "NetDemo.Calculator"));
		assertEquals(9, dotNet.getObjID());
		assertEquals("NetDemo.Calculator", dotNet.getClassName());
		assertEquals(10, ((JNBObjID) roundTrip(new JNBObjID(10))).getObjID());
	}

	@Test
	public void mapsDropNullValues() throws Exception {
		Map call = new HashMap();
		call.put("className", "X");
		call.put("args", null);
		// The HashMap holds args with a null value; it comes back as a Hashtable without that key.
		Map back = (Map) roundTrip(call);
		assertEquals("X", back.get("className"));
		assertFalse(back.containsKey("args"));
	}

	@Test
	public void exceptionsKeepTheirType() throws Exception {
		// IllegalStateException has a String constructor, so it is rebuilt as itself.
		// System.ArgumentException is no Java class, so it stays a JNBException that keeps its
		// type name.
		IllegalStateException java = (IllegalStateException) roundTrip(new IllegalStateException("java"));
		assertEquals("java", java.getMessage());
		JNBException dotNet = (JNBException) roundTrip(new JNBException("System.ArgumentException", "bad"));
		assertEquals("System.ArgumentException", dotNet.getDotNetType());
		assertEquals("bad", dotNet.getMessage());
	}

	@Test
	public void framesCarryTheNameCompressedOrNot() throws Exception {
		byte[] payload = "a payload, a payload, a payload".getBytes("UTF-8");
		for (int compress = 0; compress < 2; compress++) {
			// Passes 0 and then 1 to write the same repetitive payload plain and then compressed.
			ByteArrayInputStream in = new ByteArrayInputStream(Frames.toBytes("intStaticCall", payload, compress == 1));
			Frames.Frame frame = Frames.read(in);
			assertEquals("intStaticCall", frame.name);
			assertEquals(compress == 1, frame.compressed);
			assertArrayEquals(payload, frame.payload);
			// A second read past the only frame gives null, the end-of-stream signal.
			assertTrue(Frames.read(in) == null);
		}
	}
}
