package com.jalvivik.jnbcore;

/**
 * Identifies an object that lives on the .NET side: its id in the .NET side's object table and
 * the name of its .NET type.
 */
public class JNBDotNetObjID {
	private long objID;
	private String className;

	public JNBDotNetObjID(long objID, String className) {
		this.objID = objID;
		this.className = className;
	}

	public long getObjID() {
		return objID;
	}

	public String getClassName() {
		return className;
	}

	public String toString() {
		return className + "#" + objID;
	}
}
