// Stand-in for the .NET side: a small .NET class, NetDemo.Thermostat, played by a Java class (see
// com.jalvivik.jnbcore.standin.DotNetSideStandIn for the type rule).
package netside.NetDemo;

/**
 * A thermostat with a static field (Model), a static property (Unit), an instance property
 * (Target) and a method (Describe) that shows them.
 */
public class Thermostat {
	public static String Model = "T-100";
	private static String unit = "C";
	private int target = 20;

	public static String get_Unit() {
		return unit;
	}

	public static void set_Unit(String value) {
		unit = value;
	}

	public int get_Target() {
		return target;
	}

	public void set_Target(int value) {
		target = value;
	}

	public String Describe(String label) {
		return label + ": " + Model + " at " + target + " " + unit;
	}
}
