package com.jalvivik.jnbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.standin.JavaSideCaller;

/**
 * The Java-side server, .NET -> Java calls through it and .NET overrides of Java methods, driven
 * by the stand-in .NET caller.
 */
public class JavaSideServerTest {
	private static final String CALCULATOR = "com.jalvivik.jnbcore.standin.JavaCalculator";
	private JavaSideProperties props = new JavaSideProperties();
	private JNBMainRunner runner;
	private Thread thread;

	/**
	 * Starts the server through JNBMainRunner on a free port and connects to it.
	 */
	private JavaSideCaller start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		props.setProperty(PropertiesConstants.JSIDE_PORT, String.valueOf(port));
		props.setProperty(PropertiesConstants.JSIDE_SERVERTYPE, "tcp");
		runner = new JNBMainRunner(props);
		thread = new Thread(runner);
		thread.start();
		for (int i = 0;; i++) {
			try {
				return new JavaSideCaller("localhost", port);
			} catch (ClientTransportException e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@After
	public void stop() throws InterruptedException {
		runner.stop();
		thread.join(5000);
	}

	@Test(timeout = 20000)
	public void serverServesRefusesABusyPortAndStops() throws Exception {
		JavaSideCaller caller = start();
		assertEquals("x", caller.execute("static java.lang.String valueOf java.lang.Object:x"));

		// a second start on the same port reports it in one line and returns
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			JNBMain.runJNBMain(props);
		} finally {
			System.setErr(err);
		}
		String message = captured.toString().trim();
		assertTrue(message, message.contains("port " + props.getProperty(PropertiesConstants.JSIDE_PORT)));
		assertEquals(1, message.split("\n").length);

		runner.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());
		try {
			caller.execute("static java.lang.String valueOf java.lang.Object:x");
			fail("the connection outlived the server");
		} catch (ClientTransportException e) {
			// closed by stop
		}
		try {
			JNBMain.stop();
			fail("stopped a stopped server");
		} catch (ServerException e) {
			// not running
		}
	}

	@Test(timeout = 20000)
	public void dotNetSideCallsJava() throws Exception {
		JavaSideCaller c = start();
		assertTrue(c.execute("new l java.util.ArrayList") instanceof JNBObjID);
		c.execute("call l add java.lang.Object:a");
		c.execute("call l add java.lang.Object:b");
		assertEquals(2, c.execute("call l size"));
		assertArrayEquals(new Object[] {"a", "b"}, (Object[]) c.execute("value l"));

		// the signature chooses the overload
		assertEquals(3, c.execute("static java.lang.Math abs int:-3"));
		assertEquals(Double.valueOf(3.5), c.execute("static java.lang.Math abs double:-3.5"));

		// an abstract class is constructed through its reified subclass
		c.execute("new k " + CALCULATOR + " int:10");
		c.execute("set k base int:20");
		assertEquals(20, c.execute("get k base"));
		assertEquals(25, c.execute("call k compute int:5"));

		// failures come back as the exception, and the server keeps serving
		assertTrue(c.execute("call l noSuchMethod") instanceof NoSuchMethodException);
		c.execute("release l");
		assertTrue(c.execute("call l size") instanceof IllegalArgumentException);
		assertEquals(25, c.execute("call k compute int:5"));
		c.close();
	}

	@Test(timeout = 20000)
	public void dotNetOverridesJavaMethod() throws Exception {
		JavaSideCaller c = start();
		assertEquals("test.DotNetCalculator__dotNetOverrides",
				c.execute("override test.DotNetCalculator " + CALCULATOR + " int compute int"));
		c.execute("new d test.DotNetCalculator__dotNetOverrides int:10");
		c.execute("answer");
		// a Java caller gets the stand-in's override: twice what the Java base method returns
		assertEquals(30, c.execute("static " + CALCULATOR + " computeWith " + CALCULATOR + ":$d int:5"));
		// a call from the .NET side itself reaches the Java base method
		assertEquals(15, c.execute("call d compute int:5"));

		// a long argument takes two slots, in the call of the base method and in the forwarded call
		c.execute("override test.DotNetScaler " + Scaler.class.getName() + " long scale long int");
		Scaler s = (Scaler) ObjectRegistry.getObject(((JNBObjID) c.execute("new s test.DotNetScaler__dotNetOverrides")).getObjID());
		assertEquals(24L, s.scale(3, 4));
		assertEquals(12L, c.execute("call s scale long:3 int:4"));

		// an override class that cannot load (its base class is final) is reported, not dropped
		assertTrue(c.execute("override test.Text java.lang.String int length") instanceof LinkageError);
		c.close();
	}

	public static class Scaler {
		public long scale(long x, int factor) {
			return x * factor;
		}
	}
}
