package com.jalvivik.jnbcore;

import java.util.HashMap;

/**
 * Converts type names between their .NET and Java forms (see DotNetArgTypeConverterJ2N for the
 * names taken).
 */
public class DotNetArgTypeConverter {
	private static final HashMap dotNetNames = new HashMap();

	static {
		dotNetNames.put("boolean", "System.Boolean");
		dotNetNames.put("byte", "System.SByte");
		dotNetNames.put("char", "System.Char");
		dotNetNames.put("short", "System.Int16");
		dotNetNames.put("int", "System.Int32");
		dotNetNames.put("long", "System.Int64");
		dotNetNames.put("float", "System.Single");
		dotNetNames.put("double", "System.Double");
		dotNetNames.put("void", "System.Void");
		dotNetNames.put("java.lang.String", "System.String");
		dotNetNames.put("java.lang.Object", "System.Object");
	}

	private DotNetArgTypeConverter() {
	}

	/**
	 * Returns the .NET name of a type: "int" gives "System.Int32", "java.lang.String[]" gives
	 * "System.String[]"; a .NET name or a proxy class name is returned as it is.
	 */
	public static String convertToDotNet(String typeName) {
		if (typeName.endsWith("[]"))
			return convertToDotNet(typeName.substring(0, typeName.length() - 2)) + "[]";
		String dotNetName = (String) dotNetNames.get(typeName);
		return dotNetName != null ? dotNetName : typeName;
	}

	/**
	 * Returns the Java type name of a type, as DotNetObjectBase.convertObjToJava takes it:
	 * "System.String" gives "java.lang.String", "System.Int32[]" gives "int[]", "System.Type" stays.
	 */
	public static String convertToJavaType(String typeName) {
		return DotNetArgTypeConverterJ2N.convertOneArgType(typeName).toString();
	}

	/**
	 * Drops the square brackets from a name, so it can be part of a Java identifier.
	 */
	public static String removeBrackets(String name) {
		return name.replace("[", "").replace("]", "");
	}
}
