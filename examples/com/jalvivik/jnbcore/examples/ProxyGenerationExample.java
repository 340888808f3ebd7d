package com.jalvivik.jnbcore.examples;

import com.jalvivik.jnbcore.DotNetWrapperFactory;
import com.jalvivik.jnbcore.ExampleProxyBuilder;
import com.jalvivik.jnbcore.Overrides;
import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

/**
 * Generates Java proxy classes with the proxy generators, loads them and runs them against the .NET
 * side, then overrides a .NET method in Java. The .NET side is the in-process master when
 * dotNetSide.serverType is sharedmem, else the one at dotNetSide.port if that is set, else the
 * stand-in started on a free port.
 */
public class ProxyGenerationExample {
	/**
	 * Overrides the .NET method Describe, which the .NET side's Report calls.
	 */
	public static class JavaCalculator extends NetDemo.Calculator {
		static {
			Overrides.registerOverrides();
		}

		public JavaCalculator() throws Throwable {
			super();
		}

		public String Describe(int value) {
			if (value < 0)
				throw new IllegalArgumentException("negative " + value);
			return "java " + value * 2;
		}
	}

	public static void main(String[] args) throws Throwable {
		DotNetSideStandIn standIn = null;
		if ("sharedmem".equalsIgnoreCase(System.getProperty("dotNetSide.serverType"))) {
			// as the .NET process that loaded this JVM would be
			DotNetSideStandIn.startMaster();
		} else if (System.getProperty("dotNetSide.port") == null) {
			standIn = DotNetSideStandIn.start(0);
			System.setProperty("dotNetSide.port", String.valueOf(standIn.getPort()));
		}
		try {
			Class thermostat = ExampleProxyBuilder.buildThermostat();
			System.out.println("Thermostat.Model (static initializer): " + thermostat.getField("Model").get(null));
			Object t = thermostat.getConstructor().newInstance();
			thermostat.getMethod("Set_Target", int.class).invoke(t, 25);
			thermostat.getMethod("Set_Unit", String.class).invoke(null, "F");
			// the proxy class System.Object is named by reflection: "System" here is java.lang.System
			Object label = DotNetWrapperFactory.makeDotNetString("Hall");
			Object described = thermostat.getMethod("Describe", Class.forName("System.Object")).invoke(t, label);
			System.out.println("Describe bridge (after Set_Target(25), Set_Unit(\"F\")): " + described + " as "
					+ described.getClass().getName());
			Object type = thermostat.getMethod("GetDotNetClass").invoke(null);
			System.out.println("GetDotNetClass: " + type.getClass().getName() + " with FullName "
					+ type.getClass().getMethod("Get_FullName").invoke(type));

			Class mode = ExampleProxyBuilder.buildEnum("NetDemo.Mode", new String[] {"Heat", "Cool", "Off"});
			Object cool = mode.getMethod("valueOf", String.class).invoke(null, "Cool");
			System.out.println("Mode.valueOf(\"Cool\"): " + cool + ", ordinal " + ((Enum) cool).ordinal() + " of "
					+ mode.getEnumConstants().length);

			Class indicator = ExampleProxyBuilder.buildEvalLicenseIndicator();
			System.out.println("Loaded " + indicator.getName() + ": " + indicator.getConstructor().newInstance());

			System.out.println("Report(21) of NetDemo.Calculator: " + new NetDemo.Calculator().Report(21));
			System.out.println("Report(21) of the Java override of Describe: " + new JavaCalculator().Report(21));
		} finally {
			if (standIn != null)
				standIn.stop();
		}
	}
}
