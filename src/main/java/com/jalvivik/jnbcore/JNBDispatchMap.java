package com.jalvivik.jnbcore;

import java.util.HashMap;

/**
 * Numbers the dispatch names of the requests that cross the bridge, and the targets that serve
 * them. Both sides build the same table, so an id names the same operation on either side.
 */
public class JNBDispatchMap {
	private static final HashMap methodIDs = new HashMap();
	private static final HashMap targetIDs = new HashMap();

	static {
		String[] special = {"poll", "construct", "release", "getValue", "getValueArray",
				"addStaticEvent", "addInstanceEvent", "removeStaticEvent", "removeInstanceEvent"};
		for (int i = 0; i < special.length; i++)
			add(special[i]);
		String[] types = {"void", "int", "short", "long", "float", "double", "char", "byte", "boolean", "object", "refOut"};
		for (int i = 0; i < types.length; i++) {
			add(types[i] + "StaticCall");
			add(types[i] + "VirtualCall");
		}
		String[] members = {"InstanceField", "StaticField", "InstanceProperty", "StaticProperty"};
		for (int m = 0; m < members.length; m++) {
			for (int i = 1; i < types.length - 1; i++) {
				String type = Character.toUpperCase(types[i].charAt(0)) + types[i].substring(1);
				add("get" + type + members[m]);
				add("set" + type + members[m]);
			}
		}
		targetIDs.put("/JNBDotNetDispatcher", new Integer(1));
		targetIDs.put("/JNBDispatcher", new Integer(2));
	}

	private JNBDispatchMap() {
	}

	private static void add(String name) {
		methodIDs.put(name, new Integer(methodIDs.size() + 1));
	}

	/**
	 * Returns the id of a dispatch name such as "intStaticCall", or null for a name that no
	 * request uses.
	 */
	public static Integer getMethodIDasInteger(String methodName) {
		return (Integer) methodIDs.get(methodName);
	}

	/**
	 * Returns the id of a target such as "/JNBDotNetDispatcher", or null for an unknown target.
	 */
	public static Integer getTargetID(String target) {
		return (Integer) targetIDs.get(target);
	}
}
