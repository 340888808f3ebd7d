package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Turns Java results into .NET objects where generated bridges return a System.Object: strings and
 * arrays into wrapper proxies (System.DotNetString, System.DotNetArray) that pass their value to
 * the .NET side, enum constants into the .NET enum values. The wrapper classes are generated and
 * defined through JavaProxyClassLoader the first time they are needed.
 */
public class DotNetWrapperFactory {
	private static final String DOTNETSTRING = "System.DotNetString";
	private static final String DOTNETARRAY = "System.DotNetArray";

	private static Constructor stringConstructor;
	private static Constructor arrayConstructor;

	private DotNetWrapperFactory() {
	}

	/**
	 * Returns a System.DotNetString that wraps the string.
	 */
	public static Object makeDotNetString(String value) {
		synchronized (JavaProxyClassLoader.instance()) {
			if (stringConstructor == null)
				stringConstructor = wrapperConstructor(DOTNETSTRING, String.class);
		}
		return newInstance(stringConstructor, value);
	}

	/**
	 * Returns a System.DotNetArray that wraps the array.
	 */
	public static Object makeDotNetArray(Object array) {
		synchronized (JavaProxyClassLoader.instance()) {
			if (arrayConstructor == null)
				arrayConstructor = wrapperConstructor(DOTNETARRAY, Object.class);
		}
		return newInstance(arrayConstructor, array);
	}

	/**
	 * Returns the proxy of the .NET enum value of a proxy enum constant: the .NET side parses the
	 * constant's name as a value of the .NET enum type of the same name as the enum class.
	 */
	public static Object makeDotNetEnum(Object value) throws Throwable {
		Enum constant = (Enum) value;
		IDotNetSideProxy proxy = DotNetObjectBase.getCurrentDotNetSideProxy();
		Object type = proxy.objectStaticCall("com.jalvivik.jnbcore.ArgConverter", "getType",
				new String[] {"System.String"}, new Object[] {constant.getDeclaringClass().getName()});
		Object enumValue = proxy.objectStaticCall("System.Enum", "Parse", new String[] {"System.Type", "System.String"},
				new Object[] {type, constant.name()});
		return DotNetObjectBase.convertObjToJava(enumValue, "System.Object");
	}

	private static Object newInstance(Constructor constructor, Object value) {
		try {
			return constructor.newInstance(new Object[] {value});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make a " + constructor.getDeclaringClass().getName() + ": " + e, e);
		}
	}

	/**
	 * The constructor of a wrapper class, which is generated and defined if it is not loaded yet.
	 * The caller holds the lock of JavaProxyClassLoader.
	 */
	private static Constructor wrapperConstructor(String className, Class valueClass) {
		JavaProxyClassLoader loader = JavaProxyClassLoader.instance();
		try {
			Class c;
			try {
				c = Class.forName(className, false, loader);
			} catch (ClassNotFoundException e) {
				IJavaProxyClass generator = className.equals(DOTNETSTRING) ? (IJavaProxyClass) new DotNetStringProxyClass(false)
						: new DotNetArrayProxyClass();
				byte[] bytes = StackMapUtil.addStackFramesWithAsm(generator.bake().toByteArray());
				c = loader.generateClass(className, bytes, 0, bytes.length);
			}
			return c.getConstructor(new Class[] {valueClass});
		} catch (IOException | NoSuchMethodException e) {
			throw new IllegalStateException("Cannot generate " + className + ": " + e, e);
		}
	}

	/**
	 * Generates System.DotNetArray: a System.Object that holds a Java array for the .NET side and
	 * has the interfaces of a .NET array.
	 */
	private static class DotNetArrayProxyClass extends AbstractDotNetWrapperProxyClass {
		private static final String[] INTERFACES = {"com.jalvivik.jnbcore.DotNetWrapper",
				"System.Collections.IEnumerable", "System.Collections.Generic.IEnumerable__1"};

		DotNetArrayProxyClass() {
			super(DOTNETARRAY, "System.Object", INTERFACES, false, false, false, true, false);
			cg.addField(new FieldGen(Const.ACC_PRIVATE, Type.OBJECT, "m_arrayValue", cp).getField());

			InstructionList il = new InstructionList();
			il.append(factory.createThis());
			il.append(factory.createGetStatic("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE));
			il.append(new PUSH(cp, name));
			il.append(factory.createInvoke(parent, "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING},
					Const.INVOKESPECIAL));
			il.append(factory.createThis());
			il.append(factory.createLoad(Type.OBJECT, 1));
			il.append(factory.createPutField(name, "m_arrayValue", Type.OBJECT));
			il.append(factory.createReturn(Type.VOID));
			addMethod(il, Type.VOID, new Type[] {Type.OBJECT}, "<init>");

			il = new InstructionList();
			il.append(factory.createThis());
			il.append(factory.createGetField(name, "m_arrayValue", Type.OBJECT));
			il.append(factory.createReturn(Type.OBJECT));
			addMethod(il, Type.OBJECT, Type.NO_ARGS, "getWrappedValue");

			generateInterfaceStubs(INTERFACES);
		}

		private void addMethod(InstructionList il, Type returnType, Type[] argTypes, String methodName) {
			MethodGen mg = new MethodGen(Const.ACC_PUBLIC, returnType, argTypes, null, methodName, name, il, cp);
			mg.setMaxStack();
			mg.setMaxLocals();
			cg.addMethod(mg.getMethod());
			il.dispose();
		}

		public ByteArrayOutputStream bake() throws IOException {
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			cg.getJavaClass().dump(ret);
			return ret;
		}
	}
}
