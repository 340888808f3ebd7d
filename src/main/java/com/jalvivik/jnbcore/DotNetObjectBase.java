package com.jalvivik.jnbcore;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * The base of every proxy of a .NET object. A proxy holds the id of its .NET object (theObjID)
 * and the .NET side that holds it (myDotNetSideProxy). The live proxies are kept by id in objMap,
 * so a .NET object that comes back to Java again finds its proxy.
 */
public class DotNetObjectBase {
	/**
	 * The marker that selects the internal constructors of the proxy classes.
	 */
	public static final InternalConstructorMarker marker = new InternalConstructorMarker();

	/**
	 * The live proxies: .NET object id (Long) to a WeakReference of the proxy.
	 */
	public static final Hashtable objMap = new Hashtable();

	public IDotNetSideProxy myDotNetSideProxy;
	public long theObjID;

	/**
	 * The name of the .NET type that this proxy stands for.
	 */
	protected String theDotNetType;

	/**
	 * Makes a proxy that is not yet bound to a .NET object, on the current .NET side.
	 */
	protected DotNetObjectBase(InternalConstructorMarker marker, String globalName) {
		theDotNetType = globalName;
		myDotNetSideProxy = getCurrentDotNetSideProxy();
	}

	/**
	 * Makes the proxy of the .NET object with the given id.
	 */
	protected DotNetObjectBase(InternalConstructorMarker marker, String globalName, long objectId) {
		this(marker, globalName);
		bind(objectId);
	}

	private void bind(long objectId) {
		theObjID = objectId;
		objMap.put(new Long(objectId), new WeakReference(this));
	}

	/**
	 * Creates the .NET object of this proxy with the constructor of the given .NET signature. For
	 * an instance of a class that overrides .NET methods (see Overrides), the .NET side creates
	 * the matching override class, and this object is kept alive for its callbacks.
	 */
	protected void constructDotNetObject(String[] signature, Object[] args) throws Throwable {
		String className = Overrides.getOverrideClassName(this, theDotNetType);
		JNBDotNetObjID id = myDotNetSideProxy.construct(className, signature, convertArgsFromJava(signature, args));
		bind(id.getObjID());
		if (Overrides.isOverrideObject(this))
			Overrides.registerOverrideObject(this);
	}

	/**
	 * Releases the .NET object of this proxy; the proxy cannot be used afterwards.
	 */
	public void release() throws Throwable {
		Overrides.unregisterOverrideObject(this);
		objMap.remove(new Long(theObjID));
		myDotNetSideProxy.release(theObjID);
	}

	public static WeakReference objMap_get(long objID) {
		return (WeakReference) objMap.get(new Long(objID));
	}

	/**
	 * The proxy of the .NET side that static members and new objects use.
	 */
	public static IDotNetSideProxy getCurrentDotNetSideProxy() {
		return DotNetSide.currentProxy();
	}

	/**
	 * Converts arguments to the form the .NET side takes: a proxy becomes the id of its .NET
	 * object and a wrapper (such as a DotNetString) the value it wraps; other values are sent as
	 * they are.
	 */
	public static Object[] convertArgsFromJava(String[] types, Object[] args) {
		if (args == null)
			return null;
		Object[] ret = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			if (arg instanceof DotNetWrapper)
				arg = ((DotNetWrapper) arg).getWrappedValue();
			else if (arg instanceof DotNetObjectBase)
				arg = new JNBDotNetObjID(((DotNetObjectBase) arg).theObjID, ((DotNetObjectBase) arg).theDotNetType);
			ret[i] = arg;
		}
		return ret;
	}

	public static Object convertObjToJava(Object obj, String javaType) {
		return convertObjToJava(obj, javaType, null);
	}

	/**
	 * Converts a value that came from the .NET side to its Java form. A .NET object becomes its
	 * proxy: the live one from objMap, or a new one of the proxy class named by the object's .NET
	 * type, else by javaType, else System.Object. An Object[] for an array type becomes an array
	 * of that type with each element converted. Other values are returned as they are.
	 *
	 * @param proxy the .NET side of the new proxy, or null for the current one
	 */
	public static Object convertObjToJava(Object obj, String javaType, IDotNetSideProxy proxy) {
		if (obj instanceof JNBDotNetObjID) {
			JNBDotNetObjID id = (JNBDotNetObjID) obj;
			WeakReference ref = objMap_get(id.getObjID());
			Object live = ref == null ? null : ref.get();
			if (live != null)
				return live;
			Class c = proxyClass(id.getClassName());
			if (c == null)
				c = proxyClass(javaType);
			if (c == null)
				c = proxyClass("System.Object");
			try {
				Constructor cons = c.getDeclaredConstructor(new Class[] {InternalConstructorMarker.class, String.class, Long.TYPE});
				cons.setAccessible(true);
				DotNetObjectBase ret = (DotNetObjectBase) cons.newInstance(new Object[] {marker, id.getClassName(), new Long(id.getObjID())});
				if (proxy != null)
					ret.myDotNetSideProxy = proxy;
				return ret;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot make a proxy of " + id + ": " + e, e);
			}
		}
		if (obj instanceof Object[] && javaType != null && javaType.endsWith("[]")) {
			String elementType = javaType.substring(0, javaType.length() - 2);
			Object[] from = (Object[]) obj;
			Class c = javaClass(elementType);
			Object[] ret = (Object[]) Array.newInstance(c == null || c.isPrimitive() ? Object.class : c, from.length);
			for (int i = 0; i < from.length; i++)
				ret[i] = convertObjToJava(from[i], elementType, proxy);
			return ret;
		}
		return obj;
	}

	/**
	 * The proxy class of the given name, generated ones included, or null if there is none.
	 */
	private static Class proxyClass(String name) {
		Class c = javaClass(name);
		return c != null && DotNetObjectBase.class.isAssignableFrom(c) ? c : null;
	}

	private static Class javaClass(String name) {
		try {
			return name == null ? null : ClassHelper.forName(name, JavaProxyClassLoader.instance());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
