package com.jalvivik.jnbcore;

/**
 * Marks the internal constructors of proxy classes, which bind a proxy to a .NET object instead of
 * creating one. Its only instance is DotNetObjectBase.marker.
 */
public final class InternalConstructorMarker {
	InternalConstructorMarker() {
	}
}
