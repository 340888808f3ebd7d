package com.jalvivik.jnbcore;

import java.lang.reflect.Array;

/**
 * Loads classes by the names the bridge passes around: class names, primitive names such as
 * "int", source-style arrays such as "java.lang.String[]" and JVM names such as "[I".
 */
public class ClassHelper {
	private static final Class[] PRIMITIVES = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
			Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE};

	private ClassHelper() {
	}

	/**
	 * Loads the class through the proxy class loader, which also sees generated classes.
	 */
	public static Class forName(String name) throws ClassNotFoundException {
		return forName(name, JavaProxyClassLoader.instance());
	}

	public static Class forName(String name, ClassLoader loader) throws ClassNotFoundException {
		if (name.endsWith("[]"))
			return Array.newInstance(forName(name.substring(0, name.length() - 2), loader), 0).getClass();
		for (int i = 0; i < PRIMITIVES.length; i++)
			if (PRIMITIVES[i].getName().equals(name))
				return PRIMITIVES[i];
		return Class.forName(name, false, loader);
	}
}
