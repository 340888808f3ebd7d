package System;

import com.jalvivik.jnbcore.InternalConstructorMarker;

/**
 * Proxy of the .NET type System.Type, the type of a .NET class (as GetDotNetClass returns it).
 */
public class Type extends Object {
	public static final String dotNetType = "System.Type";

	protected Type(InternalConstructorMarker marker, String globalName, long objectId) {
		super(marker, globalName, objectId);
	}

	/**
	 * The FullName property: the full name of the .NET type, such as "System.String".
	 */
	public String Get_FullName() throws Throwable {
		java.lang.Object name = myDotNetSideProxy.getObjectInstanceProperty(theObjID, "FullName", "System.String",
				new String[0], new java.lang.Object[0]);
		return (String) convertObjToJava(name, "java.lang.String");
	}
}
