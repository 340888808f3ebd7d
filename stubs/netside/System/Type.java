// Stand-in for the .NET side: the .NET class System.Type, played by a Java class (see
// com.jalvivik.jnbcore.standin.DotNetSideStandIn for the type rule).
package netside.System;

import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

/**
 * The type of a .NET class; it holds the Java class that plays the .NET class.
 */
public class Type {
	private final Class c;

	public Type(Class c) {
		this.c = c;
	}

	public String get_FullName() {
		return DotNetSideStandIn.dotNetName(c);
	}
}
