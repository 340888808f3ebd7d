package com.jalvivik.jnbcore;

/**
 * Implemented by proxies that wrap a Java value for the .NET side (such as System.DotNetString);
 * the wrapped value is what crosses the bridge.
 */
public interface DotNetWrapper {
	Object getWrappedValue();
}
