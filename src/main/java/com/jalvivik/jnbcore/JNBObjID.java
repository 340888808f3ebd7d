package com.jalvivik.jnbcore;

/**
 * Identifies a Java object that the Java side holds for the .NET side in the ObjectRegistry.
 */
public class JNBObjID {
	private long objID;

	public JNBObjID(long objID) {
		this.objID = objID;
	}

	public long getObjID() {
		return objID;
	}

	public String toString() {
		return "java#" + objID;
	}
}
