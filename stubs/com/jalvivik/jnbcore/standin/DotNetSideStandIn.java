// Stand-in for the .NET side of the bridge (the CLR with the bridge's .NET half), which this
// machine lacks. It is not the .NET side: it serves the Java side's requests by reflection on a
// few small Java classes that play .NET types.
package com.jalvivik.jnbcore.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.clientTransports.Frames;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.server.sharedmem.SharedMemRequestHandler;

/**
 * Stands in for the .NET side. It listens on a TCP port (or, as in-process master, takes frames
 * through SharedMemRequestHandler.javaEntry), reads each request with the bridge's own Frames and
 * BinaryFormatter, and runs every dispatch name that DotNetSideProxy sends.
 * <p>
 * The rule for types: the .NET type T is the Java class "netside." + T (the .NET type
 * NetDemo.Calculator is netside.NetDemo.Calculator). In signatures, System.Int32, Int64, Int16,
 * Byte, SByte, Single, Double, Char, Boolean, String, Object and Void are the Java primitives,
 * String and Object; "T[]" is an array and "T&" (ref or out) a one-element array that the method
 * fills. Properties are the methods get_P and set_P (indexes first, the value last), events the
 * methods add_E and remove_E, fields public fields. Objects that are not values stay in the
 * object table and cross as JNBDotNetObjID.
 * <p>
 * Commands: "serve [port]" serves on the port (default 8086, the shipped dotNetSide.port); any
 * other command makes the stand-in the .NET caller of the Java-side server (see JavaSideCaller).
 */
public class DotNetSideStandIn {
	private static final String PREFIX = "netside.";
	private static final Map objects = new HashMap();
	private static final Map ids = new IdentityHashMap();
	private static long nextID = 1;
	private static final Object[][] PRIMITIVES = {{"System.Int32", Integer.TYPE}, {"System.Int64", Long.TYPE},
			{"System.Int16", Short.TYPE}, {"System.Byte", Byte.TYPE}, {"System.SByte", Byte.TYPE},
			{"System.Single", Float.TYPE}, {"System.Double", Double.TYPE}, {"System.Char", Character.TYPE},
			{"System.Boolean", Boolean.TYPE}, {"System.String", String.class}, {"System.Object", Object.class},
			{"System.Void", Void.TYPE}};

	private final ServerSocket serverSocket;

	private DotNetSideStandIn(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("serve")) {
			DotNetSideStandIn standIn = start(args.length > 1 ? Integer.parseInt(args[1]) : 8086);
			System.out.println(".NET-side stand-in listening on port " + standIn.getPort());
		} else {
			JavaSideCaller.run(args);
		}
	}

	/**
	 * Serves on the given port (0 for any free port) on background threads.
	 */
	public static DotNetSideStandIn start(int port) throws IOException {
		final DotNetSideStandIn standIn = new DotNetSideStandIn(new ServerSocket(port));
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				standIn.accept();
			}
		}, "DotNetSideStandIn-" + standIn.getPort());
		acceptor.start();
		return standIn;
	}

	/**
	 * Makes the stand-in the .NET master of this process, as if .NET had loaded the JVM.
	 */
	public static void startMaster() {
		SharedMemRequestHandler.javaEntry = new SharedMemRequestHandler.JavaEntry() {
			public byte[] call(byte[] requestFrame) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				serve(new ByteArrayInputStream(requestFrame), out);
				return out.toByteArray();
			}
		};
		SharedMemRequestHandler.dotNetIsMaster = true;
	}

	public static void stopMaster() {
		SharedMemRequestHandler.dotNetIsMaster = false;
		SharedMemRequestHandler.javaEntry = null;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(new Runnable() {
					public void run() {
						try {
							while (serve(socket.getInputStream(), socket.getOutputStream()))
								;
						} catch (IOException e) {
							// the connection ended
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
								// already closed
							}
						}
					}
				});
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Reads one request frame and writes its response frame; false when the stream has ended.
	 */
	static boolean serve(InputStream in, OutputStream out) throws IOException {
		Frames.Frame frame = Frames.read(in);
		if (frame == null)
			return false;
		BinaryFormatter formatter = new BinaryFormatter();
		Object response;
		try {
			response = run(frame.name, formatter.deserializeCall(new ByteArrayInputStream(frame.payload)));
		} catch (InvocationTargetException e) {
			response = e.getCause();
		} catch (Throwable t) {
			response = t;
		}
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		formatter.serializeResponse(payload, response);
		Frames.write(out, frame.name, payload.toByteArray(), frame.compressed);
		return true;
	}

	/**
	 * Runs one request of DotNetSideProxy.
	 */
	static Object run(String dispatch, Map call) throws Throwable {
		if (dispatch.equals("poll")) {
			return null;
		} else if (dispatch.equals("construct")) {
			String className = (String) call.get("className");
			Object created = netside.com.jalvivik.jnbcore.OverridesInternal.construct(className, (String[]) call.get("signature"), args(call.get("args")));
			return new JNBDotNetObjID(register(created), className);
		} else if (dispatch.equals("release")) {
			release(((Long) call.get("objID")).longValue());
			return null;
		} else if (dispatch.equals("getValue")) {
			return valueOf(object(((Long) call.get("objID")).longValue()));
		} else if (dispatch.equals("getValueArray")) {
			long[] objIDs = (long[]) call.get("objIDs");
			Object[] values = new Object[objIDs.length];
			for (int i = 0; i < objIDs.length; i++)
				values[i] = valueOf(object(objIDs[i]));
			return values;
		}
		String member = (String) (call.containsKey("methodName") ? call.get("methodName") : call.get("fieldName"));
		if (call.containsKey("propertyName"))
			member = (String) call.get("propertyName");
		Object target = call.containsKey("objID") ? object(((Long) call.get("objID")).longValue()) : null;
		Class c = target == null ? type((String) call.get("className")) : target.getClass();
		if (dispatch.startsWith("refOut")) {
			String[] signature = (String[]) call.get("signature");
			Object[] args = args(call.get("args"));
			for (int i = 0; i < args.length; i++) {
				if (signature[i].endsWith("&")) {
					Object ref = Array.newInstance(parameterType(signature[i].substring(0, signature[i].length() - 1)), 1);
					if (args[i] != null)
						Array.set(ref, 0, args[i]);
					args[i] = ref;
				}
			}
			Object ret = method(c, member, signature).invoke(target, args);
			Hashtable results = new Hashtable();
			if (ret != null)
				results.put("return", toDotNet(ret));
			for (int i = 0; i < args.length; i++)
				if (signature[i].endsWith("&") && Array.get(args[i], 0) != null)
					results.put(new Integer(i), toDotNet(Array.get(args[i], 0)));
			return results;
		} else if (dispatch.endsWith("Call")) {
			return toDotNet(method(c, member, (String[]) call.get("signature")).invoke(target, args(call.get("args"))));
		} else if (dispatch.endsWith("Field")) {
			Field f = c.getField(member);
			if (dispatch.startsWith("get"))
				return toDotNet(f.get(target));
			f.set(target, arg(call.get("val")));
			return null;
		} else if (dispatch.endsWith("Property")) {
			Object[] indexes = args(call.get("indexes"));
			if (dispatch.startsWith("get"))
				return toDotNet(invoke(c, target, "get_" + member, indexes));
			Object[] args = new Object[indexes.length + 1];
			System.arraycopy(indexes, 0, args, 0, indexes.length);
			args[indexes.length] = arg(call.get("val"));
			return toDotNet(invoke(c, target, "set_" + member, args));
		} else if (dispatch.endsWith("Event")) {
			return invoke(c, target, (dispatch.startsWith("add") ? "add_" : "remove_") + member, new Object[] {arg(call.get("val"))});
		}
		throw new JNBException("System.NotSupportedException", "Unknown request " + dispatch);
	}

	/**
	 * The Java class that plays the .NET type of the given name.
	 */
	public static Class type(String dotNetName) throws ClassNotFoundException {
		try {
			return Class.forName(PREFIX + dotNetName);
		} catch (ClassNotFoundException e) {
			throw new JNBException("System.TypeLoadException", "Could not load type " + dotNetName);
		}
	}

	/**
	 * The Java type of a .NET type name in a signature.
	 */
	static Class parameterType(String dotNetName) throws ClassNotFoundException {
		if (dotNetName.endsWith("[]") || dotNetName.endsWith("&"))
			return Array.newInstance(parameterType(dotNetName.substring(0, dotNetName.length() - (dotNetName.endsWith("&") ? 1 : 2))), 0).getClass();
		for (int i = 0; i < PRIMITIVES.length; i++)
			if (PRIMITIVES[i][0].equals(dotNetName))
				return (Class) PRIMITIVES[i][1];
		return type(dotNetName);
	}

	/**
	 * The .NET name of a Java type, the reverse of parameterType.
	 */
	public static String dotNetName(Class c) {
		if (c.isArray())
			return dotNetName(c.getComponentType()) + "[]";
		for (int i = 0; i < PRIMITIVES.length; i++)
			if (PRIMITIVES[i][1] == c)
				return (String) PRIMITIVES[i][0];
		return c.getName().startsWith(PREFIX) ? c.getName().substring(PREFIX.length()) : c.getName();
	}

	public static Class[] parameterTypes(String[] signature) throws ClassNotFoundException {
		Class[] types = new Class[signature == null ? 0 : signature.length];
		for (int i = 0; i < types.length; i++)
			types[i] = parameterType(signature[i]);
		return types;
	}

	private static Method method(Class c, String name, String[] signature) throws ClassNotFoundException {
		try {
			return c.getMethod(name, parameterTypes(signature));
		} catch (NoSuchMethodException e) {
			throw new JNBException("System.MissingMethodException", "Method not found: " + dotNetName(c) + "." + name);
		}
	}

	/**
	 * Invokes the public method of the given name that takes as many arguments as given.
	 */
	private static Object invoke(Class c, Object target, String name, Object[] args) throws Exception {
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length
					&& Modifier.isStatic(methods[i].getModifiers()) == (target == null))
				return methods[i].invoke(target, args);
		throw new JNBException("System.MissingMemberException", "Member not found: " + dotNetName(c) + "." + name);
	}

	/**
	 * The value form of an object: an array as it is, otherwise its public instance fields.
	 */
	private static Object valueOf(Object o) throws IllegalAccessException {
		if (o == null || o.getClass().isArray())
			return toDotNet(o);
		Hashtable fields = new Hashtable();
		Field[] f = o.getClass().getFields();
		for (int i = 0; i < f.length; i++)
			if (!Modifier.isStatic(f[i].getModifiers()) && f[i].get(o) != null)
				fields.put(f[i].getName(), toDotNet(f[i].get(o)));
		return fields;
	}

	public static synchronized long register(Object o) {
		Long id = (Long) ids.get(o);
		if (id == null) {
			id = new Long(nextID++);
			ids.put(o, id);
			objects.put(id, o);
		}
		return id.longValue();
	}

	public static synchronized Object object(long id) {
		Object o = objects.get(new Long(id));
		if (o == null)
			throw new JNBException("System.ObjectDisposedException", "No .NET object has the id " + id);
		return o;
	}

	private static synchronized void release(long id) {
		ids.remove(objects.remove(new Long(id)));
	}

	/**
	 * Converts a value that came from Java: a .NET object id becomes the object.
	 */
	private static Object arg(Object v) {
		return v instanceof JNBDotNetObjID ? object(((JNBDotNetObjID) v).getObjID()) : v;
	}

	static Object[] args(Object v) {
		Object[] args = v == null ? new Object[0] : (Object[]) v;
		for (int i = 0; i < args.length; i++)
			args[i] = arg(args[i]);
		return args;
	}

	/**
	 * Converts a value for Java: values cross as they are, other objects as their id.
	 */
	public static Object toDotNet(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
				|| v instanceof Throwable || (v.getClass().isArray() && v.getClass().getComponentType().isPrimitive()) || v instanceof String[])
			return v;
		if (v instanceof Object[]) {
			Object[] from = (Object[]) v;
			Object[] to = new Object[from.length];
			for (int i = 0; i < from.length; i++)
				to[i] = toDotNet(from[i]);
			return to;
		}
		return new JNBDotNetObjID(register(v), dotNetName(v.getClass()));
	}
}
