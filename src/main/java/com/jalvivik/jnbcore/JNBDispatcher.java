package com.jalvivik.jnbcore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;

/**
 * Runs the requests that the .NET side sends to the Java side. A request is a map whose
 * "targetMethodName" is one of the dispatch names of JNBDispatchMap; the type in a typed name
 * ("intStaticCall", "getIntInstanceField") is the .NET side's expectation and is not needed here,
 * because a response carries its value's own type. The keys are those of the .NET side's requests:
 * <ul>
 * <li>construct: className, signature, args</li>
 * <li>*StaticCall: className, methodName, signature, args</li>
 * <li>*VirtualCall: objID, methodName, signature, args</li>
 * <li>get*InstanceField / set*InstanceField: objID, fieldName (, val)</li>
 * <li>get*StaticField / set*StaticField: className, fieldName (, val)</li>
 * <li>getValue: objID, isJavaBean; release: objID</li>
 * </ul>
 * A signature is an array of Java type names ("int", "java.lang.String[]") that must match the
 * parameter types exactly. An argument that is a JNBObjID stands for the registered Java object.
 * Null, boxed primitives, strings and arrays of primitives or strings go back by value, other
 * arrays as Object[] of converted elements, and any other object as its JNBObjID. A failure goes
 * back as the Throwable.
 */
public class JNBDispatcher {
	/**
	 * While a method runs for the .NET side: the target's runtime class name, the method's name and
	 * its parameters' JVM signatures in '.' form (see OverrideManager.isDotNetCall).
	 */
	public static ThreadLocal destClassName = new ThreadLocal();
	public static ThreadLocal destMethodName = new ThreadLocal();
	public static ThreadLocal destSignature = new ThreadLocal();

	private static final List VALUE_CLASSES = Arrays.asList(new Class[] {String.class, Boolean.class, Byte.class,
			Short.class, Character.class, Integer.class, Long.class, Float.class, Double.class});

	private JNBDispatcher() {
	}

	/**
	 * Runs one request payload and returns the response payload.
	 */
	public static byte[] dispatch(byte[] requestPayload) {
		BinaryFormatter formatter = new BinaryFormatter();
		Object response;
		try {
			response = run(formatter.deserializeCall(new ByteArrayInputStream(requestPayload)));
		} catch (InvocationTargetException e) {
			response = e.getTargetException();
		} catch (Throwable e) {
			response = e;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			formatter.serializeResponse(out, response);
		} catch (IOException e) {
			out.reset();
			try {
				formatter.serializeResponse(out, e);
			} catch (IOException e2) {
				// an exception is always written
			}
		}
		return out.toByteArray();
	}

	private static Object run(Map call) throws Exception {
		String name = (String) call.get("targetMethodName");
		String className = (String) call.get("className");
		String member = (String) call.get("methodName");
		Class[] types = types((String[]) call.get("signature"));
		Object[] args = (Object[]) resolve(call.containsKey("args") ? call.get("args") : new Object[0]);
		if (name.equals("release")) {
			ObjectRegistry.release(((Long) call.get("objID")).longValue());
			return null;
		}
		Object target = call.containsKey("objID") ? ObjectRegistry.getObject(((Long) call.get("objID")).longValue()) : null;

		if (name.equals("construct")) {
			Class c = ClassHelper.forName(className);
			if (Modifier.isAbstract(c.getModifiers()))
				c = ReifiedAbstractClass.getClass(c);
			Constructor k = c.getDeclaredConstructor(types);
			k.setAccessible(true);
			return toWire(k.newInstance(args));
		} else if (name.endsWith("StaticCall")) {
			Class c = ClassHelper.forName(className);
			return toWire(invoke(c, findMethod(c, member, types), null, args));
		} else if (name.endsWith("VirtualCall")) {
			return toWire(invoke(target.getClass(), findMethod(target.getClass(), member, types), target, args));
		} else if (name.endsWith("InstanceField") || name.endsWith("StaticField")) {
			Field f = findField(target != null ? target.getClass() : ClassHelper.forName(className),
					(String) call.get("fieldName"));
			if (name.startsWith("get"))
				return toWire(f.get(target));
			f.set(target, resolve(call.get("val")));
			return null;
		} else if (name.equals("getValue")) {
			return getValue(target, Boolean.TRUE.equals(call.get("isJavaBean")));
		}
		throw new IllegalArgumentException("Unknown dispatch name " + name);
	}

	/**
	 * Invokes the method with the destination ThreadLocals set, so that a .NET override of it lets
	 * this call reach the Java method.
	 */
	private static Object invoke(Class c, Method m, Object target, Object[] args) throws Exception {
		Class[] types = m.getParameterTypes();
		Object[] signature = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			// The name of an array of the type is "[" followed by the type's JVM signature.
			signature[i] = Array.newInstance(types[i], 0).getClass().getName().substring(1);
		destClassName.set(c.getName());
		destMethodName.set(m.getName());
		destSignature.set(signature);
		try {
			return m.invoke(target, args);
		} finally {
			destClassName.set(null);
			destMethodName.set(null);
			destSignature.set(null);
		}
	}

	private static Class[] types(String[] signature) throws ClassNotFoundException {
		Class[] types = new Class[signature == null ? 0 : signature.length];
		for (int i = 0; i < types.length; i++)
			types[i] = ClassHelper.forName(signature[i]);
		return types;
	}

	/**
	 * Finds the method with exactly these parameter types in the class, its superclasses or their
	 * interfaces, taking the first declaration that may be made accessible.
	 */
	private static Method findMethod(Class c, String name, Class[] types) throws NoSuchMethodException {
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				Method m = k.getDeclaredMethod(name, types);
				if (accessible(m))
					return m;
			} catch (NoSuchMethodException e) {
				// look further up
			}
			Class[] interfaces = k.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				try {
					Method m = interfaces[i].getMethod(name, types);
					if (accessible(m))
						return m;
				} catch (NoSuchMethodException e) {
					// look further up
				}
			}
		}
		StringBuffer method = new StringBuffer(c.getName() + "." + name + "(");
		for (int i = 0; i < types.length; i++)
			method.append(i > 0 ? ", " : "").append(types[i].getTypeName());
		throw new NoSuchMethodException(method.append(")").toString());
	}

	private static Field findField(Class c, String name) throws NoSuchFieldException {
		for (Class k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}

	/**
	 * Makes the member accessible; false when the module system forbids it.
	 */
	private static boolean accessible(AccessibleObject member) {
		try {
			member.setAccessible(true);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Replaces the JNBObjIDs in an argument, also inside an Object[], by their objects.
	 */
	private static Object resolve(Object arg) {
		if (arg instanceof JNBObjID)
			return ObjectRegistry.getObject(((JNBObjID) arg).getObjID());
		if (arg != null && arg.getClass() == Object[].class) {
			Object[] a = (Object[]) arg;
			for (int i = 0; i < a.length; i++)
				a[i] = resolve(a[i]);
		}
		return arg;
	}

	private static Object toWire(Object v) {
		if (v == null || VALUE_CLASSES.contains(v.getClass()) || v instanceof String[])
			return v;
		if (v.getClass().isArray()) {
			if (v.getClass().getComponentType().isPrimitive())
				return v;
			Object[] a = new Object[Array.getLength(v)];
			for (int i = 0; i < a.length; i++)
				a[i] = toWire(Array.get(v, i));
			return a;
		}
		return ObjectRegistry.getObjectID(v);
	}

	/**
	 * The value form of an object: the elements of a collection or array, otherwise a map of its
	 * public instance fields, or of its bean properties (public getters) when isJavaBean.
	 */
	private static Object getValue(Object obj, boolean isJavaBean) throws Exception {
		if (obj instanceof Collection)
			obj = ((Collection) obj).toArray();
		if (obj.getClass().isArray())
			return toWire(obj);
		Map value = new HashMap();
		if (isJavaBean) {
			Method[] methods = obj.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				String n = methods[i].getName();
				int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
				if (prefix > 0 && n.length() > prefix && !n.equals("getClass") && methods[i].getParameterTypes().length == 0
						&& !Modifier.isStatic(methods[i].getModifiers())) {
					Method m = findMethod(obj.getClass(), n, new Class[0]);
					value.put(Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1), toWire(m.invoke(obj)));
				}
			}
		} else {
			Field[] fields = obj.getClass().getFields();
			for (int i = 0; i < fields.length; i++)
				if (!Modifier.isStatic(fields[i].getModifiers()) && accessible(fields[i]))
					value.put(fields[i].getName(), toWire(fields[i].get(obj)));
		}
		return value;
	}
}
