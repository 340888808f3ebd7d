package com.jalvivik.jnbcore;

import java.util.ArrayList;

/**
 * The .NET sides that Java talks to, and which of them is current. The .NET side is configured by
 * the dotNetSide.* settings (serverType, host, port), read through
 * JavaSideProperties.getFromPropertiesOrSystem; its DotNetSideProxy is made anew when they change.
 */
public class DotNetSide {
	/**
	 * The name of the .NET side that the dotNetSide.* settings configure.
	 */
	public static final String DEFAULT_SERVER = "default";

	private static String currentServer = DEFAULT_SERVER;
	private static DotNetSideProxy proxy = null;
	private static String proxySettings = null;

	private DotNetSide() {
	}

	public static synchronized String currentServer() {
		return currentServer;
	}

	public static synchronized ArrayList servers() {
		ArrayList servers = new ArrayList();
		servers.add(DEFAULT_SERVER);
		return servers;
	}

	/**
	 * Makes the named .NET side current; only configured sides (see servers()) can be chosen.
	 */
	public static synchronized void setServer(String name) {
		if (!servers().contains(name))
			throw new IllegalArgumentException("No .NET side named " + name + " is configured");
		currentServer = name;
	}

	/**
	 * Returns the proxy of the current .NET side.
	 */
	public static synchronized IDotNetSideProxy currentProxy() {
		String type = JavaSideProperties.getFromPropertiesOrSystem(PropertiesConstants.NSIDE_SERVERTYPE, "tcp");
		String host = JavaSideProperties.getFromPropertiesOrSystem(PropertiesConstants.NSIDE_HOST, "localhost");
		String port = JavaSideProperties.getFromPropertiesOrSystem(PropertiesConstants.NSIDE_PORT, "8086");
		String settings = type + "|" + host + "|" + port;
		if (proxy == null || !settings.equals(proxySettings)) {
			try {
				proxy = new DotNetSideProxy(type, host, Integer.parseInt(port), currentServer);
			} catch (DotNetSideException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			proxySettings = settings;
		}
		return proxy;
	}
}
