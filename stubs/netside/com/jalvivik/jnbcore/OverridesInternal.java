// Stand-in for the .NET side: the .NET half of Java overrides of .NET methods, played by a Java
// class (see com.jalvivik.jnbcore.standin.DotNetSideStandIn for the type rule).
package netside.com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;

import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.standin.DotNetSideStandIn;

/**
 * Records the Java classes that override .NET methods (openOverrides, registerOverride,
 * closeOverrides), makes the objects of their override classes ("X_javaOverrides"), and sends the
 * calls of overridden methods to Java: a call is queued, served to Java's getNextOverrideCall,
 * and waits for returnResult.
 */
public class OverridesInternal {
	/**
	 * Java class name to its record: the .NET base type and the overridden methods.
	 */
	private static final Map classes = new HashMap();
	private static final Map overrideObjects = new IdentityHashMap();
	private static final LinkedList queue = new LinkedList();
	private static final Map pending = new HashMap();
	private static long nextCall = 1;

	private static class OverrideClassInfo {
		String baseType;
		boolean closed;
		Map methods = new HashMap();
	}

	private static class PendingCall {
		Object[] call;
		boolean done;
		boolean isReturnValue;
		Object result;
	}

	public static synchronized void openOverrides(String javaClass, String baseType) {
		OverrideClassInfo info = new OverrideClassInfo();
		info.baseType = baseType;
		classes.put(javaClass, info);
	}

	public static synchronized void registerOverride(String javaClass, String name, String[] paramTypes, String returnType, boolean isPublic) {
		OverrideClassInfo info = (OverrideClassInfo) classes.get(javaClass);
		if (info == null || info.closed)
			throw new JNBException("System.InvalidOperationException", "The overrides of " + javaClass + " are not open");
		info.methods.put(name + "/" + paramTypes.length, paramTypes);
	}

	public static synchronized void closeOverrides(String javaClass) {
		OverrideClassInfo info = (OverrideClassInfo) classes.get(javaClass);
		if (info == null || info.closed)
			throw new JNBException("System.InvalidOperationException", "The overrides of " + javaClass + " are not open");
		info.closed = true;
	}

	/**
	 * Makes an object of the given .NET type, or of the base type of an override class
	 * "X_javaOverrides" whose overridden methods then call Java.
	 */
	public static Object construct(String className, String[] signature, Object[] args) throws Exception {
		OverrideClassInfo info = null;
		if (className.endsWith("_javaOverrides")) {
			synchronized (OverridesInternal.class) {
				info = (OverrideClassInfo) classes.get(className.substring(0, className.length() - "_javaOverrides".length()));
			}
			if (info == null || !info.closed)
				throw new JNBException("System.TypeLoadException", "No override class " + className);
		}
		Class c = DotNetSideStandIn.type(info == null ? className : info.baseType);
		Constructor cons;
		try {
			cons = c.getConstructor(DotNetSideStandIn.parameterTypes(signature));
		} catch (NoSuchMethodException e) {
			throw new JNBException("System.MissingMethodException", "Constructor not found: " + className);
		}
		Object created = cons.newInstance(args);
		if (info != null) {
			synchronized (OverridesInternal.class) {
				overrideObjects.put(created, info);
			}
		}
		return created;
	}

	/**
	 * Runs a virtual method of a stand-in object: in Java when the object's Java class overrides
	 * it, else the .NET body given as base.
	 */
	public static Object virtualCall(Object self, String name, Object[] args, Callable base) throws Exception {
		String[] javaTypes;
		synchronized (OverridesInternal.class) {
			OverrideClassInfo info = (OverrideClassInfo) overrideObjects.get(self);
			javaTypes = info == null ? null : (String[]) info.methods.get(name + "/" + args.length);
		}
		if (javaTypes == null)
			return base.call();
		String[] signature = new String[javaTypes.length];
		for (int i = 0; i < signature.length; i++)
			signature[i] = DotNetSideStandIn.dotNetName(com.jalvivik.jnbcore.ClassHelper.forName(javaTypes[i]));
		PendingCall p = new PendingCall();
		synchronized (OverridesInternal.class) {
			Long id = new Long(nextCall++);
			p.call = new Object[] {id, new Long(DotNetSideStandIn.register(self)), name, signature, DotNetSideStandIn.toDotNet(args)};
			pending.put(id, p);
			queue.add(p);
			OverridesInternal.class.notifyAll();
			while (!p.done)
				OverridesInternal.class.wait();
		}
		if (p.isReturnValue)
			return p.result;
		if (p.result instanceof Exception)
			throw (Exception) p.result;
		throw (Error) p.result;
	}

	/**
	 * The next call of an overridden method for Java to run, as {call id, object id, method name,
	 * .NET signature, arguments}; null when none comes within a short wait.
	 */
	public static synchronized Object[] getNextOverrideCall() throws InterruptedException {
		if (queue.isEmpty())
			OverridesInternal.class.wait(200);
		return queue.isEmpty() ? null : ((PendingCall) queue.removeFirst()).call;
	}

	public static synchronized void returnResult(long callID, boolean isReturnValue, Object result) {
		PendingCall p = (PendingCall) pending.remove(new Long(callID));
		if (p == null)
			throw new JNBException("System.InvalidOperationException", "No override call " + callID + " is waiting");
		p.isReturnValue = isReturnValue;
		p.result = result;
		p.done = true;
		OverridesInternal.class.notifyAll();
	}
}
