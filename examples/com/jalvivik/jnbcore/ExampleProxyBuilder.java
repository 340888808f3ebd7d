/*
 * Builds three proxy classes: a Thermostat proxy, a proxy enum and the eval license indicator. The
 * Thermostat class is made from hand-written BCEL instruction lists plus the package's generator
 * objects. Each addMethod call or generator constructor appends to the same ClassGen and shares
 * its constant pool and InstructionFactory, so all of them must run before getJavaClass serializes
 * the class. Every class's bytes then go through define, which adds stack map frames and defines
 * the class in JavaProxyClassLoader.
 */
package com.jalvivik.jnbcore;

import java.io.IOException;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Builds the classes of examples.ProxyGenerationExample with the proxy generators. Most generators
 * are package-private, so this part of the example lives in their package. Each class goes through
 * StackMapUtil and is defined through JavaProxyClassLoader.
 */
public class ExampleProxyBuilder {
	public static final String THERMOSTAT = "NetDemo.Thermostat";

	private static final String BASE = "com.jalvivik.jnbcore.DotNetObjectBase";
	private static final Type MARKER_TYPE = new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");
	/**
	 * One-dimension arrays, used as the signature and argument arrays of the calls to the .NET
	 * side.
	 */
	private static final Type STRINGS = new ArrayType(Type.STRING, 1);
	private static final Type OBJECTS = new ArrayType(Type.OBJECT, 1);

	private ExampleProxyBuilder() {
	}

	/**
	 * Builds the proxy class of the .NET type NetDemo.Thermostat. Its static initializer reads the
	 * static field Model from .NET; Set_Unit (static) and Set_Target set properties; the bridge
	 * System.Object Describe(System.Object) calls String Describe(String), which calls .NET;
	 * GetDotNetClass returns the System.Type. The public constructor creates the .NET object.
	 */
	public static Class buildThermostat() throws IOException {
		// The superclass is the proxy root System.Object, and the class implements no interfaces.
		ClassGen cg = new ClassGen(THERMOSTAT, "System.Object", "", Const.ACC_PUBLIC | Const.ACC_SUPER, new String[0]);
		ConstantPoolGen cp = cg.getConstantPool();
		InstructionFactory f = new InstructionFactory(cg, cp);

		FieldGen dotNetType = new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC | Const.ACC_FINAL, Type.STRING, "dotNetType", cp);
		// Gives the static final field a constant value, so dotNetType equals the class name
		// without any initializer code.
		dotNetType.setInitValue(THERMOSTAT);
		cg.addField(dotNetType.getField());
		FieldGen model = new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, Type.STRING, "Model", cp);
		cg.addField(model.getField());
		// Model is added to cg before close, which gets cg to emit the static initializer that
		// fills Model from the .NET static field of type System.String.
		JavaProxyStaticInitializer initializer = new JavaProxyStaticInitializer();
		initializer.addToStaticInitializer(model, "Model", "System.String");
		initializer.close(cg, cp, f);

		// the internal constructor (marker, name, id) that binds a proxy to a .NET object
		InstructionList il = new InstructionList();
		// Slot layout: this is in 0, the marker in 1, the name in 2, and the long id in 3, which
		// also takes slot 4.
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 2));
		il.append(InstructionFactory.createLoad(Type.LONG, 3));
		il.append(f.createInvoke("System.Object", "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING, Type.LONG}, Const.INVOKESPECIAL));
		il.append(InstructionConst.RETURN);
		addMethod(cg, Const.ACC_PROTECTED, Type.VOID, new Type[] {MARKER_TYPE, Type.STRING, Type.LONG}, "<init>", il);

		// public Thermostat(): creates the .NET object
		il = new InstructionList();
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// Calls super(marker, THERMOSTAT) using the shared static marker of DotNetObjectBase.
		il.append(f.createGetStatic(BASE, "marker", MARKER_TYPE));
		il.append(new PUSH(cp, THERMOSTAT));
		il.append(f.createInvoke("System.Object", "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Const.INVOKESPECIAL));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// Passes two empty arrays (signature and arguments, both of length 0) to
		// constructDotNetObject.
		il.append(new PUSH(cp, 0));
		il.append(f.createNewArray(Type.STRING, (short) 1));
		il.append(new PUSH(cp, 0));
		il.append(f.createNewArray(Type.OBJECT, (short) 1));
		il.append(f.createInvoke(BASE, "constructDotNetObject", Type.VOID, new Type[] {STRINGS, OBJECTS}, Const.INVOKEVIRTUAL));
		il.append(InstructionConst.RETURN);
		addMethod(cg, Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, "<init>", il);

		// Set_Unit is static and Set_Target is an instance setter; both have empty index arrays
		// and byValueCode 0.
		new JavaProxyPropertySetter(cg, cp, f, new String[] {"public", "static"}, "Unit", "System.String", new String[0],
				new String[0], 0, false, 0, false);
		new JavaProxyPropertySetter(cg, cp, f, new String[] {"public"}, "Target", "System.Int32", new String[0],
				new String[0], 0, false, 0, false);

		// public String Describe(String label): calls Describe on the .NET object
		il = new InstructionList();
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		// The receiver and first argument of objectVirtualCall: the side proxy, then the object id
		// read from this.
		il.append(f.createGetField(BASE, "myDotNetSideProxy", new ObjectType("com.jalvivik.jnbcore.IDotNetSideProxy")));
		il.append(InstructionFactory.createLoad(Type.OBJECT, 0));
		il.append(f.createGetField(BASE, "theObjID", Type.LONG));
		il.append(new PUSH(cp, "Describe"));
		il.append(new PUSH(cp, 1));
		// Builds the signature {"System.String"}; DUP keeps the array reference on the stack after
		// AASTORE consumes one.
		il.append(f.createNewArray(Type.STRING, (short) 1));
		il.append(InstructionConst.DUP);
		il.append(new PUSH(cp, 0));
		il.append(new PUSH(cp, "System.String"));
		il.append(InstructionConst.AASTORE);
		il.append(new PUSH(cp, 1));
		il.append(f.createNewArray(Type.OBJECT, (short) 1));
		il.append(InstructionConst.DUP);
		il.append(new PUSH(cp, 0));
		// The argument array holds the parameter in slot 1 as passed, with no conversion.
		il.append(InstructionFactory.createLoad(Type.OBJECT, 1));
		il.append(InstructionConst.AASTORE);
		il.append(f.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", "objectVirtualCall", Type.OBJECT,
				new Type[] {Type.LONG, Type.STRING, STRINGS, OBJECTS}, Const.INVOKEINTERFACE));
		// objectVirtualCall returns Object, so the result is cast before being returned as a
		// String.
		il.append(f.createCheckCast(Type.STRING));
		il.append(InstructionFactory.createReturn(Type.STRING));
		addMethod(cg, Const.ACC_PUBLIC, Type.STRING, new Type[] {Type.STRING}, "Describe", il);

		// A bridge looks up a method of cg with the same name and parameters but another return
		// type, and throws IllegalArgumentException if there is none, so it must follow
		// Describe(String).
		new JavaProxyBridgeMethod(cg, cp, f, THERMOSTAT, new String[] {"System.String"}, new String[] {"System.Object"},
				"Describe", "System.Object", true, false, new boolean[] {true});
		new JavaProxyMethodGetDotNetClass(cg, cp, f);
		return define(THERMOSTAT, cg.getJavaClass().getBytes());
	}

	/**
	 * Builds a proxy enum with the given constants.
	 */
	public static Class buildEnum(String name, String[] names) {
		// An enum class must extend java.lang.Enum and carry ACC_ENUM; ACC_FINAL keeps it from
		// being subclassed.
		ClassGen cg = new ClassGen(name, "java.lang.Enum", "", Const.ACC_PUBLIC | Const.ACC_FINAL | Const.ACC_SUPER | Const.ACC_ENUM, new String[0]);
		JavaProxyEnum.generateEnum(cg, cg.getConstantPool(), new InstructionFactory(cg), name, names);
		return define(name, cg.getJavaClass().getBytes());
	}

	public static Class buildEvalLicenseIndicator() throws IOException {
		return define("com.jalvivik.jnbcore.EvalLicenseIndicator", new EvalLicenseIndicatorGenerator(false).bake().toByteArray());
	}

	private static void addMethod(ClassGen cg, int access, Type returnType, Type[] argTypes, String name, InstructionList il) {
		// Parameter names are null, and maxStack and maxLocals are computed from il, so il must be
		// complete before this call.
		MethodGen mg = new MethodGen(access, returnType, argTypes, null, name, cg.getClassName(), il, cg.getConstantPool());
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
	}

	private static Class define(String name, byte[] bytes) {
		// Stack map frames are added with ASM because BCEL does not produce them, and the JVM
		// verifier needs them.
		byte[] withFrames = StackMapUtil.addStackFramesWithAsm(bytes);
		return JavaProxyClassLoader.instance().generateClass(name, withFrames, 0, withFrames.length);
	}
}
