// Part of the stand-in for the .NET side: a Java class for the stand-in .NET caller to use.
package com.jalvivik.jnbcore.standin;

/**
 * A small abstract Java class that the stand-in .NET caller (JavaSideCaller) constructs, which the
 * Java side does through a reified subclass, and overrides with a "__dotNetOverrides" subclass.
 */
public abstract class JavaCalculator {
	/**
	 * Added to every argument of compute.
	 */
	public int base;

	public JavaCalculator(int base) {
		this.base = base;
	}

	/**
	 * The method that the .NET side overrides.
	 */
	public int compute(int x) {
		return base + x;
	}

	/**
	 * A Java caller of compute.
	 */
	public static int computeWith(JavaCalculator calculator, int x) {
		return calculator.compute(x);
	}
}
