package com.jalvivik.jnbcore;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Keeps track of override classes: opening an override class, registering
 * its override methods, and baking and loading the finished class, whose
 * Class object is then cached under the override class name.
 *
 */
final class OverridesInternal {
	
	/**
	 * The value is an OverrideClass while the class is open and is replaced by its loaded Class
	 * once closed.
	 */
	private static Hashtable overrideCache = new Hashtable();
        
	private OverridesInternal() {
		;
	}
	   
	/**
	 * True for both open and loaded override classes.
	 */
	static boolean isOverrideClass(String className) {
		Object info = overrideCache.get(className);
		if (info == null)
			return false;
		else
			return true;
	}
        
	
	public static void registerOverride(String proxiedClassName, String methodName, String[] paramTypes, String returnType, boolean isPublic) {
		Object info = overrideCache.get(proxiedClassName);
		// Methods can be added only between openOverrides and closeOverrides.
		if (info == null || info instanceof Class)
			throw new IllegalStateException("Cannot add override method " + methodName + " on class " + proxiedClassName);
		
		((OverrideClass)info).addMethod(methodName, paramTypes, returnType, isPublic, OverridesInternal.getExceptions(proxiedClassName, methodName, paramTypes));
	}
		
	/**
	 * If the class or any parameter type cannot be resolved, the method is registered as declaring
	 * no exceptions.
	 */
	private static String[] getExceptions(String className, String methodName, String[] paramTypeNames) {
		try {
			Class clazz = ClassHelper.forName(className);
			Class[] paramTypes = new Class[paramTypeNames.length];
			for (int i = 0; i < paramTypes.length; ++i)
				paramTypes[i] = ClassHelper.forName(paramTypeNames[i]);
			return getExceptions(clazz, methodName, paramTypes);
		}
		catch (java.lang.ClassNotFoundException e) {
			return new String[]{};
		}
	}

	/**
	 * Searches superclasses until the method is found. Passing Object without a match yields an
	 * empty array.
	 */
	private static String[] getExceptions(Class clazz, String methodName, Class[] paramTypes) {
			Method m = null;
			String[] exceptionsToThrow = null;
			
			try {
				m = clazz.getDeclaredMethod(methodName, paramTypes);
				Class[] exceptions = m.getExceptionTypes();
				exceptionsToThrow = new String[exceptions.length];
				for (int i = 0; i < exceptionsToThrow.length; ++i) {
					exceptionsToThrow[i] = exceptions[i].getName();
				}
			} catch (NoSuchMethodException ex) {
                            Class base = clazz.getSuperclass();
                            
                            if (base == null)
                            {
				exceptionsToThrow = new String[]{};                                
                            }
                            else
                            {
                                exceptionsToThrow = getExceptions(base, methodName, paramTypes);
                            }
			}
			
			return exceptionsToThrow;
	}
	
	public static void openOverrides(String javaOverrideClass, String proxiedClass) throws ClassNotFoundException {
		OverrideClass info = new OverrideClass(javaOverrideClass, proxiedClass);
		// Replaces any earlier entry under this name, including a Class already loaded.
		overrideCache.put(javaOverrideClass, info);
	}
	
	public static void closeOverrides(String overrideClass) {
		try {
			// Make sure overrideClass is in an appropriate
			// state given the call of closeOverrides.
			Object info = overrideCache.get(overrideClass);
			if (info == null || info instanceof Class)
				throw new IllegalStateException("Cannot create and load class " + overrideClass);
			
			// Generate the override class bytecodes, load them,
			// and store the returned Class object in the override
			// cache.
			Class newClass = ((OverrideClass)info).bakeAndLoad();
			// After this, the same name can no longer take registerOverride or closeOverrides
			// calls.
			overrideCache.put(overrideClass, newClass);
		} catch (java.lang.LinkageError e) {
			// the class did not load: the caller gets the error, and the name is no longer open
			overrideCache.remove(overrideClass);
			throw e;
		}
	}
   
}
