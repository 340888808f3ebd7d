// Stand-in for the .NET side calling the Java side: it plays the .NET caller of the Java-side
// server (JNBMain), which this machine has no real .NET side to be.
package com.jalvivik.jnbcore.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.jalvivik.jnbcore.ClassHelper;
import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JNBException;
import com.jalvivik.jnbcore.JNBObjID;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;

import org.apache.bcel.generic.Type;

/**
 * Stands in for the .NET side as the caller of the Java-side server, for .NET -> Java calls and
 * .NET overrides of Java methods. It sends the requests that JNBDispatcher runs through the
 * bridge's own TcpClientTransport and BinaryFormatter.
 * <p>
 * run(args) takes [/props FILE] [COMMAND ...]: FILE (default jnbcore.properties) gives
 * javaSide.port, and the server is on localhost. Each argument is one command; without commands
 * they are read from stdin, one a line (blank lines and lines starting with # are skipped). Each
 * command is printed with its result. The words of a command are separated by blanks:
 * <pre>
 * new VAR CLASS ARG...                 construct CLASS (the Java side reifies an abstract class)
 * call VAR METHOD ARG... [&gt;VAR2]        call an instance method
 * static CLASS METHOD ARG... [&gt;VAR2]    call a static method
 * get VAR|CLASS FIELD [&gt;VAR2]           read an instance or a static field
 * set VAR|CLASS FIELD ARG              write it
 * value VAR [bean]                     get the object's value form
 * release VAR                          release the object on the Java side
 * override NAME CLASS RETURNTYPE METHOD ARGTYPE...
 *                                      override METHOD of CLASS in the class NAME__dotNetOverrides
 * answer                               answer the queued override calls from now on
 * </pre>
 * An ARG is TYPE:VALUE, where TYPE is a Java type name (the signature's entry) and VALUE is $VAR,
 * null or a text read as TYPE (as a string for types other than primitives and their boxes); for
 * an array type the elements are separated by commas. "&gt;VAR2" keeps the result as VAR2; new keeps
 * it as VAR. Example: new l java.util.ArrayList, call l add java.lang.Object:x, call l size.
 * <p>
 * The stand-in's .NET override, run for each answered call on a second connection, calls the
 * overridden method through the server (the Java side sees the call come from .NET and runs the
 * Java base method) and returns twice an int, long or double result, any other result unchanged.
 */
public class JavaSideCaller implements PropertiesConstants {
	private static final String OVERRIDE_MANAGER = "com.jalvivik.jnbcore.OverrideManager";
	private static final String OVERRIDES_INTERNAL = "com.jalvivik.jnbcore.OverridesInternal";
	private static final String STRING = "java.lang.String";

	private final String host;
	private final int port;
	private final TcpClientTransport transport = new TcpClientTransport();
	private final BinaryFormatter formatter = new BinaryFormatter();
	private final Map vars = new HashMap();
	private volatile boolean closed = false;

	public JavaSideCaller(String host, int port) throws ClientTransportException {
		this.host = host;
		this.port = port;
		transport.open(host, port);
	}

	/**
	 * Closes the connection; also ends the answering of override calls.
	 */
	public void close() {
		closed = true;
		transport.close();
	}

	public static void run(String[] args) {
		String file = "jnbcore.properties";
		int first = 0;
		if (args.length > 1 && args[0].equalsIgnoreCase("/props")) {
			file = args[1];
			first = 2;
		}
		JavaSideCaller caller = null;
		try {
			JavaSideProperties props = new JavaSideProperties(file);
			caller = new JavaSideCaller("localhost", Integer.parseInt(props.getProperty(JSIDE_PORT, "8085").trim()));
			if (first < args.length) {
				for (int i = first; i < args.length; i++)
					caller.print(args[i]);
			} else {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line = in.readLine(); line != null; line = in.readLine())
					caller.print(line);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		} finally {
			if (caller != null)
				caller.close();
		}
	}

	private void print(String command) {
		command = command.trim();
		if (command.length() == 0 || command.startsWith("#"))
			return;
		try {
			System.out.println(command + "  ->  " + show(execute(command)));
		} catch (Exception e) {
			System.out.println(command + "  ->  error: " + e);
		}
	}

	/**
	 * Runs one command (see the class comment) and returns its result; an exception on the Java
	 * side is the result.
	 */
	public Object execute(String command) throws Exception {
		String[] w = command.trim().split("\\s+");
		int n = w.length;
		String keep = null;
		if (n > 1 && w[n - 1].startsWith(">"))
			keep = w[--n].substring(1);
		Object result;
		String op = w[0];
		if (op.equals("new")) {
			result = call("construct", new Object[] {"className", w[2]}, w, 3, n);
			keep = w[1];
		} else if (op.equals("call")) {
			result = call("objectVirtualCall", new Object[] {"objID", id(w[1]), "methodName", w[2]}, w, 3, n);
		} else if (op.equals("static")) {
			result = call("objectStaticCall", new Object[] {"className", w[1], "methodName", w[2]}, w, 3, n);
		} else if (op.equals("get") || op.equals("set")) {
			boolean instance = vars.containsKey(w[1]);
			String name = op + "Object" + (instance ? "InstanceField" : "StaticField");
			Object val = op.equals("set") ? arg(w[3]) : null;
			result = request(name, new Object[] {instance ? "objID" : "className", instance ? id(w[1]) : w[1],
					"fieldName", w[2], "val", val});
		} else if (op.equals("value")) {
			result = request("getValue", new Object[] {"objID", id(w[1]), "isJavaBean", Boolean.valueOf(n > 2 && w[2].equals("bean"))});
		} else if (op.equals("release")) {
			result = request("release", new Object[] {"objID", id(w[1])});
		} else if (op.equals("override")) {
			result = override(w[1], w[2], w[3], w[4], Arrays.copyOfRange(w, 5, n));
		} else if (op.equals("answer")) {
			answer();
			result = "answering override calls";
		} else {
			throw new IllegalArgumentException("Unknown command " + op);
		}
		if (keep != null)
			vars.put(keep, result);
		return result;
	}

	/**
	 * Sends a request whose signature and arguments are the ARG words w[from..to).
	 */
	private Object call(String name, Object[] fields, String[] w, int from, int to) throws Exception {
		String[] signature = new String[to - from];
		Object[] args = new Object[to - from];
		for (int i = from; i < to; i++) {
			signature[i - from] = w[i].substring(0, w[i].indexOf(':'));
			args[i - from] = arg(w[i]);
		}
		Object[] all = Arrays.copyOf(fields, fields.length + 4);
		System.arraycopy(new Object[] {"signature", signature, "args", args}, 0, all, fields.length, 4);
		return request(name, all);
	}

	/**
	 * Sends one request of the given dispatch name with the given keys and values.
	 */
	public synchronized Object request(String name, Object[] keysAndValues) throws Exception {
		Map call = new HashMap();
		call.put("targetMethodName", name);
		call.put("targetMethodID", JNBDispatchMap.getMethodIDasInteger(name));
		call.put("targetObjectID", JNBDispatchMap.getTargetID("/JNBDispatcher"));
		for (int i = 0; i < keysAndValues.length; i += 2)
			call.put(keysAndValues[i], keysAndValues[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		formatter.serializeCall(out, call);
		transport.sendRequest(out, name);
		return formatter.deserializeResponse(transport.getResponse());
	}

	private Long id(String var) {
		if (!(vars.get(var) instanceof JNBObjID))
			throw new IllegalArgumentException(var + " is not a Java object");
		return new Long(((JNBObjID) vars.get(var)).getObjID());
	}

	private Object arg(String word) throws ClassNotFoundException {
		int colon = word.indexOf(':');
		if (colon < 0)
			throw new IllegalArgumentException("An argument is TYPE:VALUE, not " + word);
		return value(word.substring(0, colon), word.substring(colon + 1));
	}

	private Object value(String type, String text) throws ClassNotFoundException {
		if (text.equals("null"))
			return null;
		if (text.startsWith("$")) {
			if (!vars.containsKey(text.substring(1)))
				throw new IllegalArgumentException("No variable " + text);
			return vars.get(text.substring(1));
		}
		if (type.endsWith("[]")) {
			String component = type.substring(0, type.length() - 2);
			String[] parts = text.length() == 0 ? new String[0] : text.split(",");
			Class c = component.indexOf('.') < 0 ? ClassHelper.forName(component) : component.equals(STRING) ? String.class
					: Object.class;
			Object array = Array.newInstance(c, parts.length);
			for (int i = 0; i < parts.length; i++)
				Array.set(array, i, value(component, parts[i]));
			return array;
		}
		switch (type.startsWith("java.lang.") ? type.substring(10).toLowerCase() : type) {
		case "boolean": return Boolean.valueOf(text);
		case "byte": return Byte.valueOf(text);
		case "char": case "character": return Character.valueOf(text.charAt(0));
		case "short": return Short.valueOf(text);
		case "int": case "integer": return Integer.valueOf(text);
		case "long": return Long.valueOf(text);
		case "float": return Float.valueOf(text);
		case "double": return Double.valueOf(text);
		default: return text;
		}
	}

	private static String show(Object o) {
		if (o instanceof Throwable)
			return "exception " + (o instanceof JNBException ? ((JNBException) o).getDotNetType() : o.getClass().getName())
					+ ": " + ((Throwable) o).getMessage();
		if (o != null && o.getClass().isArray()) {
			Object[] a = new Object[Array.getLength(o)];
			for (int i = 0; i < a.length; i++)
				a[i] = Array.get(o, i);
			return Arrays.deepToString(a);
		}
		return String.valueOf(o);
	}

	/**
	 * Registers a .NET override of one method through OverridesInternal; returns the name of the
	 * generated class, or the first exception.
	 */
	private Object override(String name, String baseClass, String returnType, String method, String[] argTypes)
			throws Exception {
		Object[] results = {
				staticCall(OVERRIDES_INTERNAL, "openOverrides", new String[] {STRING, STRING}, new Object[] {name, baseClass}),
				staticCall(OVERRIDES_INTERNAL, "registerOverride", new String[] {STRING, STRING, "java.lang.String[]", STRING, "boolean"},
						new Object[] {name, method, argTypes, returnType, Boolean.TRUE}),
				staticCall(OVERRIDES_INTERNAL, "closeOverrides", new String[] {STRING}, new Object[] {name})};
		for (int i = 0; i < results.length; i++)
			if (results[i] instanceof Throwable)
				return results[i];
		return name + "__dotNetOverrides";
	}

	private Object staticCall(String className, String method, String[] signature, Object[] args) throws Exception {
		return request("objectStaticCall", new Object[] {"className", className, "methodName", method, "signature", signature,
				"args", args});
	}

	/**
	 * Answers the queued override calls on a second connection until this caller is closed.
	 */
	private void answer() throws ClientTransportException {
		final JavaSideCaller poller = new JavaSideCaller(host, port);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					while (!closed) {
						Object call = poller.staticCall(OVERRIDE_MANAGER, "getNextOverrideCall", new String[0], new Object[0]);
						if (call instanceof JNBObjID)
							poller.answer((JNBObjID) call);
						else
							Thread.sleep(20);
					}
				} catch (Exception e) {
					if (!closed)
						System.out.println("answering override calls stopped: " + e);
				} finally {
					poller.close();
				}
			}
		}, "JavaSideCaller answer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The stand-in's .NET override: runs the Java base method through the server and returns twice
	 * a numeric result through OverrideManager.returnResult.
	 */
	private void answer(JNBObjID call) throws Exception {
		Map info = (Map) request("getValue", new Object[] {"objID", new Long(call.getObjID()), "isJavaBean", Boolean.FALSE});
		String[] argTypes = (String[]) info.get("methodArgs");
		String[] signature = new String[argTypes.length];
		for (int i = 0; i < argTypes.length; i++)
			signature[i] = Type.getType(argTypes[i]).toString();
		Object value = request("objectVirtualCall", new Object[] {"objID", info.get("objID"), "methodName", info.get("methodName"),
				"signature", signature, "args", info.get("args")});
		if (value instanceof Integer)
			value = new Integer(2 * ((Integer) value).intValue());
		else if (value instanceof Long)
			value = new Long(2 * ((Long) value).longValue());
		else if (value instanceof Double)
			value = new Double(2 * ((Double) value).doubleValue());
		Long result = new Long(((JNBObjID) info.get("result")).getObjID());
		request("setObjectInstanceField", new Object[] {"objID", result, "fieldName", "isReturnValue", "val",
				Boolean.valueOf(!(value instanceof Throwable))});
		request("setObjectInstanceField", new Object[] {"objID", result, "fieldName", "result", "val", value});
		System.out.println("answered " + info.get("methodName") + show(info.get("args")) + "  ->  " + show(value));
		staticCall(OVERRIDE_MANAGER, "returnResult", new String[] {"com.jalvivik.jnbcore.OverrideResultInfo"},
				new Object[] {info.get("result")});
		request("release", new Object[] {"objID", result});
		request("release", new Object[] {"objID", new Long(call.getObjID())});
	}
}
