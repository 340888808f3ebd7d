package com.jalvivik.jnbcore;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * The base of the generators of the methods of a Java-side proxy class. Constructing a generator
 * adds its method to the class: the method is public (a static initializer only static) and gets
 * no body if it is abstract. Otherwise the body starts with a prologue that fills argIndices with
 * the local slots of the parameters and, for a method with parameters (bridges excepted), stores
 * them in an Object[] local at argsIndex, boxed and converted for the .NET side by
 * DotNetObjectBase.convertArgsFromJava; the subclass emits the rest into il in generateMethodBody.
 */
public abstract class AbstractJavaProxyMethod {
	protected static final Type IDOTNETSIDEPROXY_TYPE = new ObjectType("com.jalvivik.jnbcore.IDotNetSideProxy");

	protected static final Type[] EmptySignature = Type.NO_ARGS;

	/**
	 * The parameters of IDotNetSideProxy.objectStaticCall: class, method, signature, arguments.
	 */
	protected static final Type[] staticCallSignature = {Type.STRING, Type.STRING, new ArrayType(Type.STRING, 1),
			new ArrayType(Type.OBJECT, 1)};

	/**
	 * The parameters of DotNetObjectBase.convertObjToJava(Object, String, IDotNetSideProxy).
	 */
	protected static final Type[] convertSig = {Type.OBJECT, Type.STRING, IDOTNETSIDEPROXY_TYPE};

	protected static final String NOTIMPLEMENTEDEXCEPTION_TYPE = "com.jalvivik.jnbcore.NotImplementedException";

	private static final String CLINIT = "<clinit>";

	protected ClassGen cg;
	protected ConstantPoolGen cp;
	protected InstructionFactory factory;
	/**
	 * The instructions of the method body.
	 */
	protected InstructionList il;
	/**
	 * The class the body works on: the generated class, or for a bridge the class bridged to.
	 */
	protected String name;
	protected String methodName;
	protected boolean isStatic;
	/**
	 * The parameter classes; for a bridge, those of the method it calls.
	 */
	protected String[] paramClasses;
	/**
	 * The return class of the generated method.
	 */
	protected String returnClass;
	/**
	 * The return class of the method called: for a bridge that of the method it calls, else
	 * returnClass.
	 */
	protected String originalReturnClass;
	protected String[] indexerClasses;
	protected ArrayList fieldInfo;
	protected int byValueCode;
	protected String realPropertyName;
	/**
	 * The local slot of each parameter of the generated method.
	 */
	protected int[] argIndices;
	/**
	 * The local slot of the Object[] of the parameters.
	 */
	protected int argsIndex;
	protected int thisIndex = 0;

	/**
	 * Adds a method of the generated class cg.
	 *
	 * @param methodName the name of the method ("&lt;clinit&gt;" for a static initializer)
	 * @param paramClasses the .NET or Java type names of its parameters
	 * @param paramNames the names of its parameters, or null
	 * @param returnClass the type name of its result
	 * @param indexerClasses the classes of the indexes of a property accessor
	 * @param indexerNames the names of those indexes (paramNames holds them already)
	 * @param fieldInfo the JavaProxyStaticInitializer.FieldInfo of a static initializer
	 * @param byValueCode how a property of a by-value object is reached (see JavaProxyPropertySetter)
	 * @param isOverride true if the member overrides one of a base class; the method is the same
	 * @param realPropertyName the .NET name of the property of an accessor
	 * @param isInterface true if the member can be called through an interface; it is public anyway
	 */
	protected AbstractJavaProxyMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, boolean isStatic,
			boolean isAbstract, String methodName, String[] paramClasses, String[] paramNames, String returnClass,
			String[] indexerClasses, String[] indexerNames, ArrayList fieldInfo, int byValueCode, boolean isOverride,
			String realPropertyName, boolean isInterface) {
		init(cg, cp, factory, isStatic, cg.getClassName(), methodName, paramClasses, returnClass, indexerClasses,
				fieldInfo, byValueCode, realPropertyName);
		originalReturnClass = returnClass;
		addMethod(paramClasses, paramNames, null, isAbstract, false);
	}

	/**
	 * Adds a method of the generated class cg that calls methodName of class name; for a bridge the
	 * method has the name, parameters and return class of the method it bridges from and calls the
	 * method methodName(paramClasses) that cg already has with another return class.
	 *
	 * @param isIndexer true for an indexer accessor; the method is the same
	 * @param methodParamClasses the parameter classes of the generated method
	 * @param strPos true at each parameter that carries a .NET string wrapper (such as a
	 *            System.DotNetString) where the method called takes a java.lang.String: the
	 *            prologue unwraps it, or null
	 * @param isBridge true for a bridge
	 * @see #AbstractJavaProxyMethod(ClassGen, ConstantPoolGen, InstructionFactory, boolean, boolean,
	 *      String, String[], String[], String, String[], String[], ArrayList, int, boolean, String,
	 *      boolean)
	 */
	protected AbstractJavaProxyMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, boolean isStatic,
			boolean isIndexer, String name, String[] paramClasses, String[] methodParamClasses, String returnClass,
			String[] indexerClasses, String[] indexerNames, ArrayList fieldInfo, int byValueCode, boolean isOverride,
			String realPropertyName, boolean isInterface, boolean isAbstract, boolean[] strPos, boolean isBridge,
			String methodName) {
		init(cg, cp, factory, isStatic, name, methodName, paramClasses, returnClass, indexerClasses, fieldInfo,
				byValueCode, realPropertyName);
		originalReturnClass = isBridge && !isAbstract ? bridgedReturnClass() : returnClass;
		addMethod(methodParamClasses, null, strPos, isAbstract, isBridge);
	}

	private void init(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, boolean isStatic, String name,
			String methodName, String[] paramClasses, String returnClass, String[] indexerClasses,
			ArrayList fieldInfo, int byValueCode, String realPropertyName) {
		this.cg = cg;
		this.cp = cp;
		this.factory = factory;
		this.isStatic = isStatic;
		this.name = name;
		this.methodName = methodName;
		this.paramClasses = paramClasses;
		this.returnClass = returnClass;
		this.indexerClasses = indexerClasses;
		this.fieldInfo = fieldInfo;
		this.byValueCode = byValueCode;
		this.realPropertyName = realPropertyName;
	}

	/**
	 * Emits the method body after the prologue.
	 */
	protected abstract void generateMethodBody();

	private void addMethod(String[] methodParamClasses, String[] paramNames, boolean[] strPos, boolean isAbstract,
			boolean isBridge) {
		Type[] argTypes = convertArgTypes(methodParamClasses);
		int access = Const.ACC_STATIC;
		if (!CLINIT.equals(methodName))
			access = Const.ACC_PUBLIC | (isStatic ? Const.ACC_STATIC : 0) | (isAbstract ? Const.ACC_ABSTRACT : 0);
		il = new InstructionList();
		if (!isAbstract) {
			argIndices = new int[argTypes.length];
			int slot = isStatic ? 0 : 1;
			for (int i = 0; i < argTypes.length; i++) {
				argIndices[i] = slot;
				slot += argTypes[i].getSize();
			}
			argsIndex = slot;
			for (int i = 0; strPos != null && i < strPos.length; i++)
				if (strPos[i])
					unwrapString(argIndices[i]);
			if (!isBridge && argTypes.length > 0)
				storeArgs(methodParamClasses);
			generateMethodBody();
		}
		MethodGen mg = new MethodGen(access, DotNetArgTypeConverterJ2N.convertOneArgType(returnClass), argTypes,
				paramNames, methodName, cg.getClassName(), isAbstract ? null : il, cp);
		if (!isAbstract) {
			mg.setMaxStack();
			mg.setMaxLocals();
		}
		cg.addMethod(mg.getMethod());
		il.dispose();
	}

	/**
	 * Replaces the wrapper in a parameter slot by the java.lang.String it wraps (null stays null).
	 */
	private void unwrapString(int slot) {
		il.append(InstructionFactory.createLoad(Type.OBJECT, slot));
		il.append(InstructionConst.DUP);
		il.append(factory.createInstanceOf(new ObjectType("com.jalvivik.jnbcore.DotNetWrapper")));
		BranchInstruction notWrapped = InstructionFactory.createBranchInstruction(Const.IFEQ, null);
		il.append(notWrapped);
		il.append(factory.createCheckCast(new ObjectType("com.jalvivik.jnbcore.DotNetWrapper")));
		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapper", "getWrappedValue", Type.OBJECT,
				Type.NO_ARGS, Const.INVOKEINTERFACE));
		notWrapped.setTarget(il.append(factory.createCheckCast(Type.STRING)));
		il.append(InstructionFactory.createStore(Type.OBJECT, slot));
	}

	/**
	 * Stores the parameters at argsIndex: args = convertArgsFromJava(null, new Object[] {boxed
	 * parameters}).
	 */
	private void storeArgs(String[] classes) {
		il.append(InstructionConst.ACONST_NULL);
		il.append(new PUSH(cp, classes.length));
		il.append(factory.createNewArray(Type.OBJECT, (short) 1));
		for (int i = 0; i < classes.length; i++) {
			il.append(InstructionConst.DUP);
			il.append(new PUSH(cp, i));
			pushValue(il, argIndices[i], classes[i]);
			il.append(InstructionConst.AASTORE);
		}
		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertArgsFromJava",
				new ArrayType(Type.OBJECT, 1), new Type[] {new ArrayType(Type.STRING, 1), new ArrayType(Type.OBJECT, 1)},
				Const.INVOKESTATIC));
		il.append(InstructionFactory.createStore(Type.OBJECT, argsIndex));
	}

	/**
	 * Pushes the value in a local slot as an Object: a primitive boxed (int as Integer, ...).
	 */
	protected void pushValue(InstructionList il, int slot, String className) {
		Type type = DotNetArgTypeConverterJ2N.convertOneArgType(className);
		il.append(InstructionFactory.createLoad(type, slot));
		String box = boxClass(type);
		if (box != null)
			il.append(factory.createInvoke(box, "valueOf", new ObjectType(box), new Type[] {type}, Const.INVOKESTATIC));
	}

	private static String boxClass(Type type) {
		switch (type.getType()) {
		case Const.T_BOOLEAN:
			return "java.lang.Boolean";
		case Const.T_BYTE:
			return "java.lang.Byte";
		case Const.T_CHAR:
			return "java.lang.Character";
		case Const.T_SHORT:
			return "java.lang.Short";
		case Const.T_INT:
			return "java.lang.Integer";
		case Const.T_LONG:
			return "java.lang.Long";
		case Const.T_FLOAT:
			return "java.lang.Float";
		case Const.T_DOUBLE:
			return "java.lang.Double";
		default:
			return null;
		}
	}

	/**
	 * The return class of the method a bridge calls: methodName(paramClasses) in cg with a return
	 * type other than the bridge's. A java.lang.String result is named System.String.
	 */
	private String bridgedReturnClass() {
		Type[] types = convertArgTypes(paramClasses);
		Type own = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);
		Method[] methods = cg.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Type ret = methods[i].getReturnType();
			if (methods[i].getName().equals(methodName) && Arrays.equals(methods[i].getArgumentTypes(), types)
					&& !ret.equals(own))
				return ret.equals(Type.STRING) ? "System.String" : ret.toString();
		}
		throw new IllegalArgumentException("No method " + methodName + " to bridge to in " + cg.getClassName());
	}

	/**
	 * True if the modifiers hold "static" (in any case).
	 */
	protected static boolean isStatic(String[] modifiers) {
		return hasModifier(modifiers, "static");
	}

	/**
	 * True if the modifiers hold "abstract" (in any case).
	 */
	protected static boolean isAbstract(String[] modifiers) {
		return hasModifier(modifiers, "abstract");
	}

	private static boolean hasModifier(String[] modifiers, String modifier) {
		for (int i = 0; i < modifiers.length; i++)
			if (modifiers[i].equalsIgnoreCase(modifier))
				return true;
		return false;
	}

	/**
	 * Converts type names with DotNetArgTypeConverterJ2N.convertOneArgType.
	 */
	public static Type[] convertArgTypes(String[] typeNames) {
		Type[] types = new Type[typeNames.length];
		for (int i = 0; i < types.length; i++)
			types[i] = DotNetArgTypeConverterJ2N.convertOneArgType(typeNames[i]);
		return types;
	}
}
