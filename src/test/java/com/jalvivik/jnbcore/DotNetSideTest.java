/*
 * Runs Java-to-.NET calls through DotNetSideProxy against DotNetSideStandIn, which is started once
 * on a free port and shared by all TCP tests through one proxy. The tests cover .NET objects over
 * TCP, .NET errors rethrown as JNBException, proxy set-up errors, the in-process master over
 * shared memory, and Java overrides answering .NET calls.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.examples.ProxyGenerationExample.JavaCalculator;
import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

/**
 * Java -> .NET calls over TCP and shared memory, and Java overrides of .NET methods, against the
 * .NET-side stand-in.
 */
public class DotNetSideTest {
	private static final String CALC = "NetDemo.Calculator";
	private static final String[] INT = {"System.Int32"};
	private static DotNetSideStandIn standIn;
	private static DotNetSideProxy proxy;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; the chosen port is published in dotNetSide.port
		// and used by the proxy.
		standIn = DotNetSideStandIn.start(0);
		System.setProperty("dotNetSide.port", "" + standIn.getPort());
		proxy = new DotNetSideProxy("tcp", "localhost", standIn.getPort(), "test");
	}

	@AfterClass
	public static void stop() throws Exception {
		standIn.stop();
	}

	@Test
	public void callsTheDotNetSideOverTcp() throws Throwable {
		JNBDotNetObjID id = proxy.construct(CALC, INT, new Object[] {new Integer(10)});
		long calc = id.getObjID();
		assertEquals(CALC, id.getClassName());
		assertEquals(7, proxy.intStaticCall(CALC, "Add", new String[] {"System.Int32", "System.Int32"}, new Object[] {new Integer(3), new Integer(4)}));
		assertEquals("calc:5", proxy.objectVirtualCall(calc, "Describe", INT, new Object[] {new Integer(5)}));
		// Total is set to 40, so Accumulate(2) returns 42, which the later field read and getValue
		// confirm.
		proxy.setIntInstanceField(calc, "Total", "System.Int32", 40);
		assertEquals(42, proxy.intVirtualCall(calc, "Accumulate", INT, new Object[] {new Integer(2)}));
		assertEquals(42, proxy.getIntInstanceField(calc, "Total"));
		proxy.setObjectInstanceProperty(calc, "Name", "System.String", "sum", new String[0], new Object[0]);
		assertEquals("sum", proxy.getObjectInstanceProperty(calc, "Name", "System.String", new String[0], new Object[0]));
		proxy.addInstanceEvent(calc, "Changed", "System.EventHandler", "handler");
		assertEquals(1, proxy.getIntInstanceProperty(calc, "HandlerCount", new String[0], new Object[0]));
		// DivRem(17, 5) gives 3 remainder 2. The 3 comes back under "return", and the 2 comes back
		// under index 2, the System.Int32& argument passed as null.
		Hashtable divRem = proxy.refOutStaticCall(CALC, "DivRem", new String[] {"System.Int32", "System.Int32", "System.Int32&"},
				new Object[] {new Integer(17), new Integer(5), null});
		assertEquals(new Integer(3), divRem.get("return"));
		assertEquals(new Integer(2), divRem.get(new Integer(2)));
		assertEquals(new Integer(42), ((Hashtable) proxy.getValue(calc, false)).get("Total"));
		// Once released, the id no longer names an object, and the call fails with
		// ObjectDisposedException.
		proxy.release(calc);
		try {
			proxy.intVirtualCall(calc, "Accumulate", INT, new Object[] {new Integer(1)});
			fail("a released object was still there");
		} catch (JNBException e) {
			assertEquals("System.ObjectDisposedException", e.getDotNetType());
		}
	}

	@Test
	public void dotNetErrorsAreRethrown() throws Throwable {
		long calc = proxy.construct(CALC, new String[0], new Object[0]).getObjID();
		try {
			proxy.intVirtualCall(calc, "Missing", INT, new Object[] {new Integer(1)});
			fail("a missing method was found");
		} catch (JNBException e) {
			assertEquals("System.MissingMethodException", e.getDotNetType());
		}
		try {
			proxy.intVirtualCall(calc, "Divide", new String[] {"System.Int32", "System.Int32"}, new Object[] {new Integer(1), new Integer(0)});
			fail("divided by zero");
		} catch (JNBException e) {
			assertEquals("System.DivideByZeroException", e.getDotNetType());
		}
	}

	@Test
	public void proxyErrors() throws Throwable {
		try {
			new DotNetSideProxy("http", "localhost", 1, "bad");
			fail("an unknown protocol was taken");
		} catch (DotNetSideException e) {
			assertEquals(Messages.getString("DOTNETSIDEPROXY_CONSTRUCTOR"), e.getMessage());
		}
		// Binding port 0 and closing at once leaves a port with nothing listening, so poll's
		// connect is refused. The failure arrives as a DotNetSideException whose cause is the
		// ClientTransportException.
		ServerSocket free = new ServerSocket(0);
		int deadPort = free.getLocalPort();
		free.close();
		try {
			new DotNetSideProxy("tcp", "localhost", deadPort, "dead").poll();
			fail("a dead port answered");
		} catch (DotNetSideException e) {
			assertEquals(Messages.getString("DOTNETSIDEPROXY_CALL_2"), e.getMessage());
			assertTrue(e.getCause() instanceof ClientTransportException);
		}
		try {
			// Without a master, the ClientTransportException from SharedMemClientTransport reaches
			// the caller unwrapped.
			new DotNetSideProxy("sharedmem", null, 0, "nomaster").poll();
			fail("shared memory worked with no master");
		} catch (ClientTransportException e) {
			assertTrue(e.getMessage().startsWith("No .NET master"));
		}
	}

	@Test
	public void callsTheInProcessMasterOverSharedMemory() throws Throwable {
		DotNetSideStandIn.startMaster();
		try {
			// A null protocol is passed while the master runs. construct(1) followed by
			// Accumulate(5) returns 6.
			DotNetSideProxy shared = new DotNetSideProxy(null, null, 0, "shared");
			long calc = shared.construct(CALC, INT, new Object[] {new Integer(1)}).getObjID();
			assertEquals(6, shared.intVirtualCall(calc, "Accumulate", INT, new Object[] {new Integer(5)}));
			shared.release(calc);
		} finally {
			// Stopping in finally shuts the master down even when an assertion fails, so later
			// tests run without one.
			DotNetSideStandIn.stopMaster();
		}
	}

	@Test
	public void javaOverridesDotNetMethods() throws Throwable {
		JavaCalculator calc = new JavaCalculator();
		assertTrue(Overrides.isOverrideObject(calc));
		// The Java override maps 21 to "report java 42", while a plain NetDemo.Calculator gives
		// "report calc:3" for 3.
		assertEquals("report java 42", calc.Report(21));
		try {
			calc.Report(-1);
			fail("the override's exception was lost");
		} catch (IllegalArgumentException e) {
			assertEquals("negative -1", e.getMessage());
		}
		assertEquals("report calc:3", new NetDemo.Calculator().Report(3));
		calc.release();

		// an override inherited from a superclass of the object's class answers the .NET call
		final Object[] answer = new Object[3];
		// The proxy's voidStaticCall copies the first three arguments into answer instead of
		// sending them, so the reply can be checked here.
		DotNetSideProxy answers = new DotNetSideProxy("tcp", "localhost", standIn.getPort(), "answers") {
			public void voidStaticCall(String className, String methodName, String[] signature, Object[] args) {
				System.arraycopy(args, 0, answer, 0, 3);
			}
		};
		// The empty anonymous subclass makes Describe an inherited override rather than one
		// declared on the object's own class.
		JavaCalculator inherits = new JavaCalculator() {};
		new DotNetOverrideListener.ListenerRunner.InvokeTask(
				new DotNetOverrideCallInfo(answers, 7, inherits.theObjID, "Describe", INT, new Object[] {new Integer(4)})).run();
		// The reply holds the call id 7 as a Long, TRUE, and the override's result for 4.
		assertArrayEquals(new Object[] {new Long(7), Boolean.TRUE, "java 8"}, answer);
		inherits.release();
	}
}
