package System;

import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.InternalConstructorMarker;

/**
 * Proxy of the .NET type System.Object, the root of the proxy classes of .NET types.
 */
public class Object extends DotNetObjectBase {
	public static final String dotNetType = "System.Object";

	protected Object(InternalConstructorMarker marker, String globalName) {
		super(marker, globalName);
	}

	protected Object(InternalConstructorMarker marker, String globalName, long objectId) {
		super(marker, globalName, objectId);
	}
}
