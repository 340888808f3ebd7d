package com.jalvivik.jnbcore;

/**
 * An exception raised on the .NET side, carried back to Java with its .NET type name and message.
 */
public class JNBException extends RuntimeException {
	private String dotNetType;

	public JNBException(String dotNetType, String message) {
		super(message);
		this.dotNetType = dotNetType;
	}

	public String toString() {
		return dotNetType + ": " + getMessage();
	}

	/**
	 * The full name of the .NET exception type, for example "System.ArgumentException".
	 */
	public String getDotNetType() {
		return dotNetType;
	}
}
