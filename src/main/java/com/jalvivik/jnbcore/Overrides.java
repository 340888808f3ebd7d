package com.jalvivik.jnbcore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * This class provides static methods related to the Java override
 * mechanism.
 *
 */
public final class Overrides extends DotNetObjectBase {

	/**
	 * Not read anywhere in this class.
	 */
	private final String dotNetType = "com.jalvivik.jnbcore.Overrides";
	
	// Caches override information, keyed on server and class.
	private static Hashtable overrideClasses = new Hashtable();
	
	// Set containing the class objects that represent
	// the override classes.
	private static Set<Class> overrideClassList = Collections.synchronizedSet(new HashSet<Class>());
	
	// Constructor parameter classes for auto-generated constructors.
	private static final Class[] internalConstructorParams1 =
		new Class[] {InternalConstructorMarker.class, String.class};
	private static final Class[] internalConstructorParams2 =
		new Class[] {InternalConstructorMarker.class, String.class, Long.TYPE};
	
	// Overridden methods of the class most recently checked by hasOverrides().
	private static List<Method> overrideMethodInfo = null;
	/**
	 * True when the last hasOverrides() call found a cached entry, meaning this server already
	 * received the methods for that class.
	 */
	private static boolean alreadyDone = false;
	/**
	 * Shared sentinel stored in overrideClasses for classes with no overridden methods. It is
	 * compared by identity, so it must never be replaced or copied.
	 */
	private static final OverrideInfo notOverrideObject = new OverrideInfo();
	
	protected Overrides(InternalConstructorMarker marker, String globalName) {
		super(marker, globalName);
	}
        
	protected Overrides(InternalConstructorMarker marker, String globalName, long objectId) {
		super(marker, globalName, objectId);	
	}
	
	private Overrides() {
		super(marker, "com.jalvivik.jnbcore.Overrides");
	}
	
	/**
	 * Returns true if the given object is an instance of a class that extends a proxy class
	 * and defines overrides for methods defined in a proxy class.  Returns false otherwise.
	 * 
	 * @param obj The object
	 * @return true if the given object is an instance of an override class, false otherwise.
	 */
	public static boolean isOverrideObject(Object obj) {
		Class c = obj.getClass();
		
		// Exact class match: a subclass of a registered override class is counted only if its own
		// static initializer registers it.
		return (overrideClassList.contains(c));
	}
		
	/**
	 * Translates the name of the proxy class into the name of
	 * the corresponding override class.
	 * 
	 * @param obj The object, either an instance of a proxy class
	 * 		through which a static method call was made or an
	 * 		instance of a class that extends a proxy class
	 * 		and defines overrides for methods defined in the
	 * 		proxy class.
	 * @param className The name of the class on which a static method was called.
	 * @return The name of the proxy class corresponding to the given
	 * 		override object.
	 */
	public static String getOverrideClassName(Object obj, String className) {
		String ret = className;
		
		Class c = obj.getClass();
		// Example: an instance of a.B gives "a.B_javaOverrides". Any other object returns
		// className unchanged.
		if (overrideClassList.contains(c))
			ret = c.getName() + "_javaOverrides";
		
		return ret;
	}

	
	/**
	 * Called from static constructor.  Causes any override classes defined
	 * in a particular static constructor to be defined to the CLR.  Any
	 * subsequent .NET -> Java method calls on instances of the override
	 * classes will lead to calls into the override class derived
	 * from the calling static constructor.
	 */
	public static synchronized void registerOverrides() {
		// setServer changes the server used by getCurrentDotNetSideProxy(), so each pass sends its
		// open/register/close calls to one server. The caller's selection is put back afterwards.
		String currentServer = DotNetSide.currentServer();
		ArrayList serverList = DotNetSide.servers();
		try {
			for (int i = 0; i < serverList.size(); i++) {
				DotNetSide.setServer((String)serverList.get(i));
				registerOverrides2();
			}
		} finally {
			DotNetSide.setServer(currentServer);
		}
	}

	/**
	 * Relies on the statics set by hasOverrides(), which are only consistent while
	 * registerOverrides() holds the class lock.
	 */
	public static void registerOverrides2() {
		
		Class baseClass = null;
		StackTraceElement [] stackTrace = Thread.currentThread().getStackTrace();
		
		// Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller. When the
		// call came through registerOverrides(), frame 2 is that method and frame 3 is the static
		// initializer.
		String methodName = stackTrace[2].getMethodName();
		String className = stackTrace[2].getClassName();
		
		if (className.equals("com.jalvivik.jnbcore.Overrides")) {
			methodName = stackTrace[3].getMethodName();
			className = stackTrace[3].getClassName();
		}
		Class callerClass = null;
		
		try {
			callerClass = ClassHelper.forName(className);
		}
		catch (java.lang.ClassNotFoundException e) {
			;
		}
		
		// "<clinit>" is the JVM name of a static initializer.
		if (!methodName.equals("<clinit>"))
			throw new java.lang.IllegalStateException("Overrides.registerOverrides() may only be called from a static constructor.");
		
		if (!DotNetObjectBase.class.isAssignableFrom(callerClass))
			throw new java.lang.IllegalStateException("Overrides.registerOverrides() may only be called from a class that inherits from a proxy class.");

		// Walks up to the first class declaring one of the internal proxy constructors; that class
		// is sent to the .NET side as the base. Every class passed on the way, including that one,
		// is checked for ByValueMarker.
		for (Class clazz = callerClass; clazz != null; clazz = clazz.getSuperclass()) {
			// Disallow by-value classes, which should not
			// generate overrides classes.
			if (ByValueMarker.class.isAssignableFrom(clazz))
				throw new java.lang.IllegalStateException("Overrides.registerOverrides() may not be called from a class that inherits from a by-value proxy class.");
			
			Constructor cons1 = null;
			Constructor cons2 = null;
			try {
				cons1 = clazz.getDeclaredConstructor(internalConstructorParams1);
			}
			catch (NoSuchMethodException e) {
				cons1 = null;
			}
			try {
				cons2 = clazz.getDeclaredConstructor(internalConstructorParams2);
			}
			catch (NoSuchMethodException e) {
				cons2 = null;
			}
			
			if ((cons1 != null) || (cons2 != null)) {
				baseClass = clazz;
				break;
			}
		}

		// The calling class is added to the list even if it turns out to override nothing, so
		// isOverrideObject() is true for its instances either way.
		overrideClassList.add(callerClass);
		
		// hasOverrides() also sets overrideMethodInfo and alreadyDone, which are read immediately
		// below.
		if (hasOverrides(callerClass, DotNetSide.currentServer()) == true) {
			// Sent only on a cache miss. The order open, register each method, close is required:
			// the .NET side rejects a method registration unless the class is open.
			if ((alreadyDone == false) && (overrideMethodInfo != null)) {
				// need to tell .NET side that an overrides class is coming
				openOverrides(callerClass.getName(), baseClass.getName());
				for (int i = 0; i < overrideMethodInfo.size(); ++i) {
					Method m = overrideMethodInfo.get(i);
					Class params[] = m.getParameterTypes();
					String pTypeNames[] = new String[params.length];
					for (int j = 0; j < params.length; ++j)
						pTypeNames[j] = params[j].getName();
					registerOverride(callerClass.getName(), m.getName(), pTypeNames, m.getReturnType().getName(), Modifier.isPublic(m.getModifiers()));
				}
				closeOverrides(callerClass.getName());
			}
		}
	}
	
	/**
	 * Determines whether the given class overrides methods of a proxy class,
	 * caching the result per server and class.
	 *
	 * This method also initializes this Java class's state, which is used
	 * to complete the registration of overrides with the .NET side.
	 */
	private static boolean hasOverrides(Class proxyClass, String server) {
		
		// The key compares by value, so a fresh pair finds an earlier entry for the same server
		// and class.
		ServerTypePair tp = new ServerTypePair(server,proxyClass);
		OverrideInfo ovInfo = (OverrideInfo)overrideClasses.get(tp);
		
		if (ovInfo != null) {
			// A cached sentinel means the class was already examined and has no overrides.
			if (ovInfo == notOverrideObject) {
				overrideMethodInfo = null;
				alreadyDone = true;
				return false;
			}
			else {
				overrideMethodInfo = ovInfo.methods;
				alreadyDone = true;
				return true;
			}
		}
		
		// If not, get all overridden methods, so we can publish them to
		// the .NET side.
		ovInfo = new OverrideInfo();		
		ovInfo.methods = getOverriddenMethods(proxyClass);
		overrideMethodInfo = ovInfo.methods;
		// A cache miss: alreadyDone stays false so registerOverrides2 sends the methods to this
		// server.
		alreadyDone = false;
		
		// If there are no overridden methods, return false to enable the
		// normal, non-override execution path.
		if (ovInfo.methods.size() == 0) {
			overrideClasses.put(tp, notOverrideObject);
			return false;
		}

		overrideClasses.put(tp, ovInfo);
		return true;
	}
	
	/**
	 * Returns a List containing Method objects for each method that has been overridden in
	 * an override class that should be mirrored in the proxy class.  These are methods in
	 * some override class that are overrides of methods inherited from some proxy class;
	 * only methods in the base definition proxy class (the topmost proxy class along the
	 * inheritance chain to declare the method) should be overridden in the corresponding proxy
	 * classes.  This is to avoid creating multiple levels of "hiding" methods in the
	 * proxy class for what really should be a single method.
	 * 
	 * @param overrideClass The Class object corresponding to an override class for which
	 * 		"mirrored" proxy methods are to be generated.
	 * @return A list of Method objects for methods to be overridden in the corresponding proxy class.
	 */
	private static List<Method> getOverriddenMethods(Class overrideClass) {
		
		List<Method> methodList = new ArrayList<Method>();
		
		// Get declared methods on override class.
		Method[] methods = overrideClass.getDeclaredMethods();
	
		// For each method, check to see that it is an override.
		// The logic to do this is to see if the method's definition class
		// is different from the method's declaring class.  If the declaring
		// and definition class are different, then this method is reimplemented
		// in the override class and the generated proxy class should override
		// the method in the base-definition proxy class.  If the declaring
		// and definition classes are the same, then (1) the method is defined
		// in the override class but not overridden and (2) the generated
		// proxy class should define the method the same way as any other
		// normal, non-override proxy class.
		for (int i = 0; i < methods.length; ++i) {
	
			Method m = methods[i];		
			int modifiers = m.getModifiers();
			
			// Skip over:
			// 1 - all private methods.
			// 2 - all abstract methods.
			// 3 - all static methods.
			if (Modifier.isPrivate(modifiers) || Modifier.isAbstract(modifiers) || Modifier.isStatic(modifiers))
				continue;
			
			// Now, get definition class and compare with declaring class.
			Class clazz = getBaseDefinitionClass(m);
			
			// If definition and declaring class are different, then the
			// method overrides a method in the parent proxy class, or
			// one of the parent proxy class's definition classes.
			
			if (clazz != overrideClass) {
				// The method also appears, with the same name and parameters, in some superclass
				// below DotNetObjectBase.
				methodList.add(m);
			}
		}
		
		return methodList; 
	}
		
	private static Class getBaseDefinitionClass(Method m) {
		
		// Start from parent class of declaring class.  Walk up
		// the class hierarchy until DotNetObjectBase is reached.
		// - the topmost class along the inheritance chain that
		// declares the method is the definition class.
		// - if no superclass declares the method, then the
		// declaring class is also the definition class.
		Class overrideClass = m.getDeclaringClass();
		// The declaring class must descend from DotNetObjectBase, or the loop would walk past
		// Object. The walk goes upward and overwrites currentBest on each match, so the topmost
		// declaring class wins.
		Class defClass = overrideClass.getSuperclass();
		Class currentBest = overrideClass;
		
		while (defClass != DotNetObjectBase.class) {
			Method[] parentMethods = defClass.getDeclaredMethods();
			for (int i = 0; i < parentMethods.length; ++i)
				if (!(Modifier.isPrivate(parentMethods[i].getModifiers()) || Modifier.isStatic(parentMethods[i].getModifiers())) && signatureEquals(m,parentMethods[i])) {
					currentBest = defClass;
					break;
				}
				
			defClass = defClass.getSuperclass();
		}
		
		return currentBest;
	}
	
	/**
	 * Returns true if two Method objects define methods with the same
	 * name and parameters, false otherwise.
	 * 
	 * @param m1 Method 1.
	 * @param m2 Method 2.
	 * @return True if m1 and m2 have the same method name and parameter signature, false otherwise.
	 */
	private static boolean signatureEquals(Method m1, Method m2) {
		
		// Get name and compare with string equality.  Return
		// if they are not equal.
		String name1 = m1.getName();
		String name2 = m2.getName();
		
		if (!name1.equals(name2))
			return false;
		
		// Get parameter types and compare.  Return if parameters
		// are not equal.
		Class[] params1 = m1.getParameterTypes();
		Class[] params2 = m2.getParameterTypes();
		
		// Return types are not compared, and parameter types must be the identical classes, not
		// subtypes.
		if (params1.length != params2.length)
			return false;
		
		for (int i = 0; i < params1.length; ++i) {
			if (!params1[i].equals(params2[i]))
				return false;
		}
		
		// If we reached this point, then the methods have the same
		// name and parameter signatures.
		return true;
	}
	
	/**
	 * Registers a method info with the .NET side.  This is used for defining
	 * the runtime behavior of an override class.
	 * 
	 * @param proxyClass The name of the override class being registered.
	 * @param name Name of the overridden method.
	 * @param paramTypes Names of the method's parameter types.
	 * @param returnType Name of the method's return type.
	 * @param isPublic Whether the method is public.
	 */
	public static void registerOverride(String proxyClass, String name, String[] paramTypes, String returnType, boolean isPublic) {
		// .NET type names for each argument, parallel to the values array. The order must match
		// OverridesInternal.registerOverride's parameters.
		String[] type = new String[5];
		type[0] = "System.String"; type[1] = "System.String"; type[2] = "System.String[]";
		type[3] = "System.String"; type[4] = "System.Boolean";
		Object[] values = convertArgsFromJava(type, new Object[] {
												proxyClass,
												name,
												paramTypes,
												returnType,
												Boolean.valueOf(isPublic)});
		try {
			getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "registerOverride", type, values);
		}
		catch (Throwable t) {
			// A JNBException from the bridge is handed to ExceptionFactory with objMap. Errors
			// pass through unchanged.
			if (t instanceof JNBException)
				ExceptionFactory.throwException((JNBException)t, objMap);
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw (RuntimeException)t;
		}
	}
	
	/**
	 * Tells the .NET side to get ready to specify the runtime behavior of an
	 * override class.  The specific runtime behavior of an override class is
	 * specified by calling registerOverride().
	 * 
	 * @param proxyClass The name of the override class to be constructed, i.e. the
	 * 		Java class that extends a proxy class and overrides some of its methods.
	 * @param superClass The name of the proxy class whose methods are overriden by the
	 * 		generated override class.
	 */
	public static void openOverrides(String proxyClass, String superClass) {
		String[] type = new String[2];
		type[0] = "System.String"; type[1] = "System.String";
		Object[] values = convertArgsFromJava(type, new Object[] {proxyClass, superClass});
		try {
			getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "openOverrides", type, values);
		}
		catch (Throwable t) {
			if (t instanceof JNBException)
				ExceptionFactory.throwException((JNBException)t, objMap);
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw (RuntimeException)t;
		}
	}

        
	/**
	 * Tells the .NET side that the specification of the runtime behavior of an
	 * override class is complete. Generates the runtime behavior of the override
	 * class and loads it into the CLR.
	 * 
	 * @param proxyClass The name of the override class to be constructed, i.e. the
	 * 		Java class that extends a proxy class and overrides some of its methods.
	 */
	public static void closeOverrides(String proxyClass) {
		String[] type = new String[1];
		type[0] = "System.String";
		Object[] values = convertArgsFromJava(type, new Object[] {proxyClass});
		try {
			getCurrentDotNetSideProxy().voidStaticCall("com.jalvivik.jnbcore.OverridesInternal", "closeOverrides", type, values);
		}
		catch (Throwable t) {
			if (t instanceof JNBException)
				ExceptionFactory.throwException((JNBException)t, objMap);
			else if (t instanceof Error)
				throw (Error)t;
			else
				throw (RuntimeException)t;
		}
	}
	
	private static class OverrideInfo {

		public OverrideInfo() {
			; // do nothing
		}

		public List<Method> methods = null;
	}
	
	private static class ServerTypePair {
		
		public ServerTypePair(String serverName, Class className) {
			server = serverName;
			type = className;
		}
		
		@Override
		public int hashCode() {
			int a = 0;
			int b = 0;
			if (server != null)
				a = server.hashCode();
			if (type != null)
				b = type.hashCode();
			
			// Null fields contribute 0. Example: a = 3, b = 5 gives (3 + 5) * 5 + 3 = 43. Overflow
			// simply wraps.
			return (a + b) * b + a;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ServerTypePair) {
				ServerTypePair other = (ServerTypePair)obj;
				// Null-safe on both fields: two nulls are equal, and one null against a non-null
				// is not.
				return ( (server == other.server || (server != null && other.server != null && server.equals(other.server)) ) && (type == other.type || (type != null && other.type != null && type.equals(other.type))));
			}
			return false;
		}
		
		@Override
		public String toString() {
			return "(" + server + ", " + type + ")";
		}
		
		public String server = null;
		public Class type = null;
	}
        
        // Wrapper that compares the held object by identity, so the
        // set uses reference equality instead of the object's own
        // equals and hashCode methods.
        private static class HashSetWrapper
        {
            private Object wrappedObject = null;
            
            public HashSetWrapper(Object toWrap)
            {
                wrappedObject = toWrap;
            }
            
            @Override
            public boolean equals(Object o)
            {
                // First check for null.
                if (o == null)
                {
                    return false;
                }
                
                // If both are wrapped objects, compare the
                // identity of the wrapped object.
                if (o instanceof HashSetWrapper)
                {
                    HashSetWrapper otherWrapper = (HashSetWrapper)o;
                    
                    // Identity only, so two distinct objects that are equals() still get separate
                    // entries.
                    return (wrappedObject == otherWrapper.wrappedObject);
                }
                
                return false;
            }
            
            @Override
            public int hashCode()
            {
                return System.identityHashCode(wrappedObject);
            }
        }

    // Static set to prevent GC of override objects with .NET/Java callbacks
    private static HashSet<Object> registeredOverrideObjects = new HashSet<Object>();
    
   /**
	* Keeps a strong reference to the given override object so that it
	* is not garbage collected while it is registered.
	* 
	* @param ovObj The override object to register.
	*/
	protected static void registerOverrideObject(Object ovObj) {
		synchronized(registeredOverrideObjects)
		{
            HashSetWrapper hs = new HashSetWrapper(ovObj);
            // Registering the same object twice keeps one entry. There is no count, so a single
            // unregister releases it.
            if (!registeredOverrideObjects.contains(hs))
			{
				registeredOverrideObjects.add(hs);
			}        
		}
	}
    
   /**
	* Removes the reference to the given override object that was kept
	* by registerOverrideObject().
	* 
	* @param ovObj The override object to unregister.
	*/
	public static void unregisterOverrideObject(Object ovObj) {
        synchronized (registeredOverrideObjects)
        {
            // A new wrapper finds the stored one because equality and hash depend only on the
            // wrapped object's identity.
            registeredOverrideObjects.remove(new HashSetWrapper(ovObj));
        }
	}
}
