package com.jalvivik.jnbcore;

/**
 * Tells what the .NET side that Java talks to can take.
 */
public class TargetReporter {
	private TargetReporter() {
	}

	/**
	 * True when the .NET side is a 1.1 runtime, which cannot read compressed frames. It is set by
	 * the javaSide.noCompress setting.
	 */
	public static boolean is1_1() {
		return "true".equalsIgnoreCase(JavaSideProperties.getFromPropertiesOrSystem(PropertiesConstants.JSIDE_NOCOMPRESS, "false"));
	}
}
