/*
 * Runs the classes that the proxy generators build against a DotNetSideStandIn server that answers
 * on a free local port. The class setup starts that server, publishes its port and the
 * override-loop flag as system properties, and only then builds the Thermostat proxy, which the
 * tests share. Each test loads or builds a class through JavaProxyClassLoader, calls it by
 * reflection and checks the result against the netside Java object that the server holds, found by
 * the proxy's theObjID.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

/**
 * Runs the classes that the proxy generators make (built by ExampleProxyBuilder) against the .NET
 * side stand-in.
 */
public class ProxyGenerationTest {
	private static DotNetSideStandIn standIn;
	private static Class thermostat;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system pick any free port; getPort reports the one actually bound, which
		// is what the next line publishes.
		standIn = DotNetSideStandIn.start(0);
		System.setProperty("dotNetSide.port", String.valueOf(standIn.getPort()));
		System.setProperty("dotNetSide.runOverrideLoop", "false");
		thermostat = ExampleProxyBuilder.buildThermostat();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		// Clearing the two properties keeps these values from reaching later test classes that run
		// in the same JVM.
		standIn.stop();
		System.clearProperty("dotNetSide.port");
		System.clearProperty("dotNetSide.runOverrideLoop");
	}

	@Test
	public void dotNetStringWrapsItsString() throws Exception {
		Object s = DotNetWrapperFactory.makeDotNetString("abc");
		// The wrapper is a generated class named System.DotNetString, not java.lang.String, and
		// its toString gives the wrapped text.
		assertEquals("System.DotNetString", s.getClass().getName());
		assertEquals("abc", ((DotNetWrapper) s).getWrappedValue());
		assertEquals("abc", s.toString());
		// System.IComparable has no Java class: generateInterfaceStubs defined it
		assertTrue(Class.forName("System.IComparable", false, JavaProxyClassLoader.instance()).isInstance(s));
		// The class is loaded with initialize false, so only its presence and the isInstance check
		// are tested.
		assertTrue(Class.forName("System.IEquatable__1", false, JavaProxyClassLoader.instance()).isInstance(s));
	}

	@Test
	public void interfaceMethodWithoutImplementationThrowsNotImplemented() throws Exception {
		final String[] runnable = {"java.lang.Runnable"};
		// The anonymous bake writes only an empty public constructor and the generated stubs for
		// Runnable, so run has no body but the stub's.
		IJavaProxyClass generator = new AbstractDotNetWrapperProxyClass("NetDemo.StubbedRunnable", "java.lang.Object",
				runnable, false, false, false, true, false) {
			public ByteArrayOutputStream bake() throws IOException {
				cg.addEmptyConstructor(Const.ACC_PUBLIC);
				generateInterfaceStubs(runnable);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				cg.getJavaClass().dump(out);
				return out;
			}
		};
		// Stack map frames are added with ASM to the BCEL output before the class is defined under
		// the same name given to the generator.
		byte[] bytes = StackMapUtil.addStackFramesWithAsm(generator.bake().toByteArray());
		final Runnable stubbed = (Runnable) JavaProxyClassLoader.instance()
				.generateClass("NetDemo.StubbedRunnable", bytes, 0, bytes.length).newInstance();
		assertThrows(NotImplementedException.class, () -> stubbed.run());
	}

	@Test
	public void enumValueOf() throws Exception {
		Class mode = ExampleProxyBuilder.buildEnum("NetDemo.Mode", new String[] {"Heat", "Cool", "Off"});
		Method valueOf = mode.getMethod("valueOf", String.class);
		Enum cool = (Enum) valueOf.invoke(null, "Cool");
		assertEquals("Cool", cool.name());
		// Ordinals follow the array order, so Heat is 0, Cool 1 and Off 2.
		assertEquals(1, cool.ordinal());
		// Reflection wraps the IllegalArgumentException that valueOf throws for the unknown name
		// Warm, so the cause is what is checked.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> valueOf.invoke(null, "Warm"));
		assertTrue(e.getCause() instanceof IllegalArgumentException);
	}

	@Test
	public void staticInitializerReadsStaticField() throws Exception {
		assertEquals(netside.NetDemo.Thermostat.Model, thermostat.getField("Model").get(null));
	}

	@Test
	public void propertySettersChangeTheNetValues() throws Exception {
		Object t = thermostat.getConstructor().newInstance();
		// Set_Target is an instance call on t, while Set_Unit is static and takes a null target;
		// the static Unit stays "F" on the server for the rest of the run.
		thermostat.getMethod("Set_Target", int.class).invoke(t, 25);
		thermostat.getMethod("Set_Unit", String.class).invoke(null, "F");
		assertEquals(25, netObject(t).get_Target());
		assertEquals("F", netside.NetDemo.Thermostat.get_Unit());
	}

	@Test
	public void bridgeUnwrapsTheArgumentAndWrapsTheResult() throws Exception {
		Object t = thermostat.getConstructor().newInstance();
		// The bridge takes System.Object, so the String argument is passed as a DotNetString that
		// wraps "Hall".
		Method bridge = thermostat.getMethod("Describe", Class.forName("System.Object"));
		Object described = bridge.invoke(t, DotNetWrapperFactory.makeDotNetString("Hall"));
		assertEquals("System.DotNetString", described.getClass().getName());
		assertEquals(netObject(t).Describe("Hall"), described.toString());
	}

	@Test
	public void bridgeLoadsAWideParameterFromItsTwoSlots() throws Exception {
		// String Join(long, String) { return the String; } and its bridge Object Join(long, Object)
		ClassGen cg = new ClassGen("NetDemo.Joiner", "java.lang.Object", "", Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]);
		cg.addEmptyConstructor(Const.ACC_PUBLIC);
		InstructionList il = new InstructionList();
		// Slot 0 holds this and the long takes slots 1 and 2, so the String parameter is in slot
		// 3.
		il.append(InstructionFactory.createLoad(Type.OBJECT, 3));
		il.append(InstructionFactory.createReturn(Type.STRING));
		MethodGen join = new MethodGen(Const.ACC_PUBLIC, Type.STRING, new Type[] {Type.LONG, Type.STRING}, null, "Join", "NetDemo.Joiner", il, cg.getConstantPool());
		join.setMaxStack();
		join.setMaxLocals();
		cg.addMethod(join.getMethod());
		// The target signature is (Int64, String) and the bridge's is (Int64, Object); the boolean
		// array has one entry per parameter, true at the Object one. If the bridge gave the long
		// one slot, it would read the Object from slot 2 instead of 3.
		new JavaProxyBridgeMethod(cg, cg.getConstantPool(), new InstructionFactory(cg), "NetDemo.Joiner", new String[] {"System.Int64", "System.String"},
				new String[] {"System.Int64", "System.Object"}, "Join", "System.Object", true, false, new boolean[] {false, true});
		byte[] bytes = StackMapUtil.addStackFramesWithAsm(cg.getJavaClass().getBytes());
		Class joiner = JavaProxyClassLoader.instance().generateClass("NetDemo.Joiner", bytes, 0, bytes.length);
		// 7L fills the long parameter, and the "seven" that Join returns comes back wrapped, so
		// toString is compared.
		Object joined = joiner.getMethod("Join", long.class, Class.forName("System.Object")).invoke(joiner.newInstance(), 7L,
				DotNetWrapperFactory.makeDotNetString("seven"));
		assertEquals("seven", joined.toString());
	}

	@Test
	public void getDotNetClassReturnsTheSystemType() throws Exception {
		Object type = thermostat.getMethod("GetDotNetClass").invoke(null);
		assertEquals("System.Type", type.getClass().getName());
		// Get_FullName is called by reflection on whatever class the returned System.Type object
		// has.
		assertEquals("NetDemo.Thermostat", type.getClass().getMethod("Get_FullName").invoke(type));
	}

	@Test
	public void evalLicenseIndicatorLoads() throws Exception {
		Class indicator = ExampleProxyBuilder.buildEvalLicenseIndicator();
		assertEquals("com.jalvivik.jnbcore.EvalLicenseIndicator", indicator.newInstance().getClass().getName());
	}

	/**
	 * Reads the proxy's theObjID and looks it up in DotNetSideStandIn's object table, which throws
	 * a JNBException for an id it does not hold.
	 */
	private static netside.NetDemo.Thermostat netObject(Object proxy) {
		return (netside.NetDemo.Thermostat) DotNetSideStandIn.object(((DotNetObjectBase) proxy).theObjID);
	}
}
