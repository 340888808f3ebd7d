// Stand-in for the .NET side: the bridge's .NET class com.jalvivik.jnbcore.ArgConverter, played by
// a Java class (see com.jalvivik.jnbcore.standin.DotNetSideStandIn for the type rule).
package netside.com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

import netside.System.Type;

/**
 * Converts arguments for the .NET side; getType resolves a type name, as GetDotNetClass uses it.
 */
public class ArgConverter {
	/**
	 * Returns the System.Type of the named .NET type; a TypeLoadException if there is none.
	 */
	public static Type getType(String typeName) throws ClassNotFoundException {
		return new Type(DotNetSideStandIn.type(typeName));
	}
}
