package com.jalvivik.jnbcore;

/**
 * The class loader of the classes the bridge generates at run time (proxy, override and reified
 * classes). Its parent is the loader of the bridge, so generated classes see the bridge's classes
 * and each other.
 */
public class JavaProxyClassLoader extends ClassLoader {
	private static JavaProxyClassLoader instance = null;

	private JavaProxyClassLoader(ClassLoader parent) {
		super(parent);
	}

	public static synchronized JavaProxyClassLoader instance() {
		if (instance == null)
			instance = new JavaProxyClassLoader(JavaProxyClassLoader.class.getClassLoader());
		return instance;
	}

	/**
	 * Defines a class from its class file bytes.
	 */
	public synchronized Class generateClass(String name, byte[] bytes, int offset, int length) {
		return defineClass(name, bytes, offset, length);
	}
}
