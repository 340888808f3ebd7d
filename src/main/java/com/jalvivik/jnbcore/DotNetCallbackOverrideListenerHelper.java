package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;

/**
 * Converts the signature, arguments and result of a .NET call of a Java override between their
 * .NET and Java forms.
 */
public class DotNetCallbackOverrideListenerHelper {
	private DotNetCallbackOverrideListenerHelper() {
	}

	/**
	 * The Java parameter types of a .NET signature: .NET primitives and strings become the Java
	 * ones, other .NET types their proxy classes.
	 */
	public static Class[] convertSignature(String[] signature) {
		Class[] types = new Class[signature.length];
		for (int i = 0; i < signature.length; i++) {
			try {
				types[i] = ClassHelper.forName(DotNetArgTypeConverter.convertToJavaType(signature[i]));
			} catch (ClassNotFoundException e) {
				types[i] = Object.class;
			}
		}
		return types;
	}

	/**
	 * Gives each argument of a primitive parameter the wrapper of that primitive: a number that
	 * came boxed as another type is converted with its xxxValue method.
	 */
	public static Object[] unwrapPrimitives(Object[] args, Class[] types) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
		Object[] ret = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			ret[i] = args[i];
			if (types[i].isPrimitive() && args[i] instanceof Number && types[i] != Boolean.TYPE && types[i] != Character.TYPE)
				ret[i] = Number.class.getMethod(types[i].getName() + "Value", new Class[0]).invoke(args[i], new Object[0]);
		}
		return ret;
	}

	/**
	 * Converts the arguments, in place, to the Java types of the parameters (see
	 * DotNetObjectBase.convertObjToJava): .NET objects become their proxies.
	 */
	public static void wrapStringsAndArrays(Object[] args, Class[] types) {
		for (int i = 0; i < args.length; i++)
			args[i] = DotNetObjectBase.convertObjToJava(args[i], typeName(types[i]));
	}

	/**
	 * Converts a Java result to the form the .NET side takes (see
	 * DotNetObjectBase.convertArgsFromJava).
	 */
	public static Object unwrapStringsAndArrays(Object result, Class type) {
		return DotNetObjectBase.convertArgsFromJava(new String[] {typeName(type)}, new Object[] {result})[0];
	}

	private static String typeName(Class c) {
		return c.isArray() ? typeName(c.getComponentType()) + "[]" : c.getName();
	}
}
