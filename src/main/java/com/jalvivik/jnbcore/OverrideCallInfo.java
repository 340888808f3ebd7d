package com.jalvivik.jnbcore;

/**
 * A call of a .NET-overridden method, queued in OverrideManager until the .NET side fetches it.
 * The .NET side fills result and passes it to OverrideManager.returnResult.
 */
public class OverrideCallInfo {
	/**
	 * The ObjectRegistry ID of the object whose method was called.
	 */
	public long objID;
	public String methodName;
	/**
	 * The JVM signatures of the method's parameters, for example "I" or "Ljava/lang/String;".
	 */
	public String[] methodArgs;
	/**
	 * The arguments, primitives boxed.
	 */
	public Object[] args;
	/**
	 * The caller waits on this object until the .NET side returns the result.
	 */
	public OverrideResultInfo result = new OverrideResultInfo();

	public OverrideCallInfo(long objID, String methodName, String[] methodArgs, Object[] args) {
		this.objID = objID;
		this.methodName = methodName;
		this.methodArgs = methodArgs;
		this.args = args;
	}
}
