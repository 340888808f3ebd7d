package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A generator of one Java class: bake() gives the finished class file.
 */
public interface IJavaProxyClass {
	/**
	 * Returns the class file of the generated class.
	 */
	ByteArrayOutputStream bake() throws IOException;
}
