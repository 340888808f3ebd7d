package com.jalvivik.jnbcore;

import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * The Java objects that the Java side holds for the .NET side, each under a JNBObjID. An object
 * keeps its ID (found by identity) until the .NET side releases it.
 */
public class ObjectRegistry {
	private static final IdentityHashMap ids = new IdentityHashMap();
	private static final HashMap objects = new HashMap();
	private static long nextID = 1;

	private ObjectRegistry() {
	}

	/**
	 * Returns the ID of the object, registering it first when it has none.
	 */
	public static synchronized JNBObjID getObjectID(Object obj) {
		Long id = (Long) ids.get(obj);
		if (id == null) {
			id = new Long(nextID++);
			ids.put(obj, id);
			objects.put(id, obj);
		}
		return new JNBObjID(id.longValue());
	}

	/**
	 * Returns the object registered under the ID.
	 * 
	 * @exception IllegalArgumentException if no object has that ID
	 */
	public static synchronized Object getObject(long objID) {
		Long id = new Long(objID);
		if (!objects.containsKey(id))
			throw new IllegalArgumentException("No Java object has the ID " + objID);
		return objects.get(id);
	}

	/**
	 * Forgets the object registered under the ID; an unknown ID is ignored.
	 */
	public static synchronized void release(long objID) {
		Object obj = objects.remove(new Long(objID));
		if (obj != null)
			ids.remove(obj);
	}
}
