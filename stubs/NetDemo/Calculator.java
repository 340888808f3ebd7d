// Java proxy of the stand-in .NET type NetDemo.Calculator (stubs/netside/NetDemo/Calculator.java),
// written by hand as the proxy generator would write it; it runs against the .NET-side stand-in.
package NetDemo;

import com.jalvivik.jnbcore.InternalConstructorMarker;

import System.Object;

/**
 * Proxy of the .NET class NetDemo.Calculator. Every member goes to the .NET side.
 */
public class Calculator extends Object {
	public static final String dotNetType = "NetDemo.Calculator";
	private static final String[] INT = {"System.Int32"};

	public Calculator() throws Throwable {
		super(marker, dotNetType);
		constructDotNetObject(new String[0], new java.lang.Object[0]);
	}

	public Calculator(int start) throws Throwable {
		super(marker, dotNetType);
		constructDotNetObject(INT, new java.lang.Object[] {new Integer(start)});
	}

	protected Calculator(InternalConstructorMarker marker, String globalName) {
		super(marker, globalName);
	}

	protected Calculator(InternalConstructorMarker marker, String globalName, long objectId) {
		super(marker, globalName, objectId);
	}

	public static int Add(int a, int b) throws Throwable {
		return getCurrentDotNetSideProxy().intStaticCall(dotNetType, "Add", new String[] {"System.Int32", "System.Int32"}, new java.lang.Object[] {new Integer(a), new Integer(b)});
	}

	public int Accumulate(int value) throws Throwable {
		return myDotNetSideProxy.intVirtualCall(theObjID, "Accumulate", INT, new java.lang.Object[] {new Integer(value)});
	}

	public String Describe(int value) throws Throwable {
		return (String) myDotNetSideProxy.objectVirtualCall(theObjID, "Describe", INT, new java.lang.Object[] {new Integer(value)});
	}

	public String Report(int value) throws Throwable {
		return (String) myDotNetSideProxy.objectVirtualCall(theObjID, "Report", INT, new java.lang.Object[] {new Integer(value)});
	}

	public String get_Name() throws Throwable {
		return (String) myDotNetSideProxy.getObjectInstanceProperty(theObjID, "Name", "System.String", new String[0], new java.lang.Object[0]);
	}

	public void set_Name(String value) throws Throwable {
		myDotNetSideProxy.setObjectInstanceProperty(theObjID, "Name", "System.String", value, new String[0], new java.lang.Object[0]);
	}
}
