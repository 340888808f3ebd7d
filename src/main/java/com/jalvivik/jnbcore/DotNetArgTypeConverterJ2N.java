package com.jalvivik.jnbcore;

import java.util.HashMap;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Converts type names to the BCEL types of generated code. A name is a .NET name ("System.Int32",
 * "System.String") or a Java name ("int", "java.lang.String"), with "[]" for each array
 * dimension. The .NET primitive types and System.String map to their Java types; any other name is
 * the class of that name, so a .NET type other than those is its Java proxy class.
 */
public class DotNetArgTypeConverterJ2N {
	private static final HashMap types = new HashMap();

	static {
		put(Type.BOOLEAN, "System.Boolean", "boolean");
		put(Type.BYTE, "System.Byte", "byte");
		put(Type.BYTE, "System.SByte", "byte");
		put(Type.CHAR, "System.Char", "char");
		put(Type.SHORT, "System.Int16", "short");
		put(Type.INT, "System.Int32", "int");
		put(Type.LONG, "System.Int64", "long");
		put(Type.FLOAT, "System.Single", "float");
		put(Type.DOUBLE, "System.Double", "double");
		put(Type.VOID, "System.Void", "void");
		put(Type.STRING, "System.String", "java.lang.String");
	}

	private DotNetArgTypeConverterJ2N() {
	}

	private static void put(Type type, String dotNetName, String javaName) {
		types.put(dotNetName, type);
		types.put(javaName, type);
	}

	public static Type convertOneArgType(String typeName) {
		if (typeName.endsWith("[]"))
			return new ArrayType(convertOneArgType(typeName.substring(0, typeName.length() - 2)), 1);
		Type type = (Type) types.get(typeName);
		return type != null ? type : new ObjectType(typeName);
	}

	/**
	 * Tells whether the type name stands for a Java primitive type (void included).
	 */
	public static boolean isPrimitive(String typeName) {
		return convertOneArgType(typeName) instanceof BasicType;
	}
}
