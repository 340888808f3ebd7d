package com.jalvivik.jnbcore;

/**
 * Fetches from a .NET side the calls of .NET methods that Java classes override, and sends their
 * results back. The .NET side serves both through its class com.jalvivik.jnbcore.OverridesInternal.
 */
public final class DotNetOverrideManager {
	private static final String OVERRIDES_INTERNAL = "com.jalvivik.jnbcore.OverridesInternal";

	private DotNetOverrideManager() {
	}

	/**
	 * Returns the next pending call, or null when there is none or the .NET side cannot be reached
	 * (then after a short pause, so a listener does not spin on a dead side).
	 */
	public static DotNetOverrideCallInfo getNextOverrideCall(IDotNetSideProxy proxy) {
		Object next;
		try {
			next = proxy.objectStaticCall(OVERRIDES_INTERNAL, "getNextOverrideCall", new String[0], new Object[0]);
		} catch (Throwable t) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		}
		if (!(next instanceof Object[]))
			return null;
		// {call id, object id, method name, .NET signature, arguments}
		Object[] call = (Object[]) next;
		return new DotNetOverrideCallInfo(proxy, ((Long) call[0]).longValue(), ((Long) call[1]).longValue(), (String) call[2], (String[]) call[3], (Object[]) call[4]);
	}

	/**
	 * Sends the result of an override call back to the .NET side that made the call.
	 */
	public static void returnResult(IDotNetSideProxy proxy, DotNetOverrideResultInfo result) {
		try {
			proxy.voidStaticCall(OVERRIDES_INTERNAL, "returnResult", new String[] {"System.Int64", "System.Boolean", "System.Object"},
					new Object[] {new Long(result.getCallID()), Boolean.valueOf(result.isReturnValue()), result.getResult()});
		} catch (Throwable t) {
			System.err.println("Could not return the result of an override call to the .NET side: " + t);
		}
	}
}
