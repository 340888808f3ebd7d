// Stand-in for the .NET side: a small .NET class, NetDemo.Calculator, played by a Java class
// (see com.jalvivik.jnbcore.standin.DotNetSideStandIn for the type rule).
package netside.NetDemo;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import com.jalvivik.jnbcore.JNBException;

import netside.com.jalvivik.jnbcore.OverridesInternal;

/**
 * A calculator with a running total. Describe is virtual: Report calls it, so a Java override
 * of Describe shows in Report.
 */
public class Calculator {
	public static int Instances = 0;
	public int Total = 0;
	private String name = "calc";
	private ArrayList handlers = new ArrayList();

	public Calculator() {
		Instances++;
	}

	public Calculator(int start) {
		this();
		Total = start;
	}

	public static int Add(int a, int b) {
		return a + b;
	}

	public int Accumulate(int value) {
		Total += value;
		return Total;
	}

	public String Describe(final int value) throws Exception {
		return (String) OverridesInternal.virtualCall(this, "Describe", new Object[] {new Integer(value)}, new Callable() {
			public Object call() {
				return name + ":" + value;
			}
		});
	}

	public String Report(int value) throws Exception {
		return "report " + Describe(value);
	}

	public int Divide(int a, int b) {
		if (b == 0)
			throw new JNBException("System.DivideByZeroException", "Attempted to divide by zero.");
		return a / b;
	}

	/**
	 * Splits value into its quotient and remainder by divisor; the remainder is an out parameter.
	 */
	public static int DivRem(int value, int divisor, int[] remainder) {
		remainder[0] = value % divisor;
		return value / divisor;
	}

	public String get_Name() {
		return name;
	}

	public void set_Name(String value) {
		name = value;
	}

	public void add_Changed(Object handler) {
		handlers.add(handler);
	}

	public void remove_Changed(Object handler) {
		handlers.remove(handler);
	}

	public int get_HandlerCount() {
		return handlers.size();
	}
}
