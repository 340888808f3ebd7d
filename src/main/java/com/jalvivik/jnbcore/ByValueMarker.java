package com.jalvivik.jnbcore;

/**
 * Implemented by proxies of .NET types that cross the bridge by value (structs); such proxies
 * hold their data on the Java side and cannot have their methods overridden.
 */
public interface ByValueMarker {
}
