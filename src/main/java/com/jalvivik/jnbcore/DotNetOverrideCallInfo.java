package com.jalvivik.jnbcore;

/**
 * A call of a .NET virtual method that a Java class overrides, fetched from the .NET side by
 * DotNetOverrideManager.getNextOverrideCall for DotNetOverrideListener to run in Java.
 */
public class DotNetOverrideCallInfo {
	/**
	 * The .NET side that made the call, which gets the result.
	 */
	public IDotNetSideProxy myDotNetSideProxy;

	private long objID;
	private String methodName;
	private String[] signature;
	private Object[] arguments;
	private DotNetOverrideResultInfo result;

	DotNetOverrideCallInfo(IDotNetSideProxy proxy, long callID, long objID, String methodName, String[] signature, Object[] arguments) {
		this.myDotNetSideProxy = proxy;
		this.objID = objID;
		this.methodName = methodName;
		this.signature = signature;
		this.arguments = arguments;
		this.result = new DotNetOverrideResultInfo(callID);
	}

	public long getObjID() {
		return objID;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * The .NET type names of the parameters.
	 */
	public String[] getSignature() {
		return signature;
	}

	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * The result to fill and send back with DotNetOverrideManager.returnResult.
	 */
	public DotNetOverrideResultInfo getResult() {
		return result;
	}
}
