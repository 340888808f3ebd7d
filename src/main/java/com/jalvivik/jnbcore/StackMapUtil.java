package com.jalvivik.jnbcore;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Adds the stack map frames that class files of version 50 and later need for verification to a
 * class generated without them.
 */
public class StackMapUtil {
	private StackMapUtil() {
	}

	public static byte[] addStackFramesWithAsm(byte[] classBytes) {
		ClassReader reader = new ClassReader(classBytes);
		ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
			/**
			 * Finds common superclasses through the proxy class loader, which also sees the
			 * generated classes.
			 */
			protected ClassLoader getClassLoader() {
				return JavaProxyClassLoader.instance();
			}
		};
		reader.accept(writer, ClassReader.SKIP_FRAMES);
		return writer.toByteArray();
	}
}
