package com.jalvivik.jnbcore;

/**
 * The outcome of a Java override run for the .NET side: a return value, or the exception it threw.
 */
public class DotNetOverrideResultInfo {
	private long callID;
	private boolean isReturnValue;
	private Object result;

	DotNetOverrideResultInfo(long callID) {
		this.callID = callID;
	}

	long getCallID() {
		return callID;
	}

	boolean isReturnValue() {
		return isReturnValue;
	}

	Object getResult() {
		return result;
	}

	public void setIsReturnValue(boolean isReturnValue) {
		this.isReturnValue = isReturnValue;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
