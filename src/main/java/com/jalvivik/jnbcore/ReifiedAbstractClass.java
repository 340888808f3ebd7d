package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

import org.apache.bcel.Const;
import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * This class creates concrete "reified" subclasses of abstract Java
 * classes at runtime.  The generated subclass only adds constructors
 * that forward to the constructors of the abstract class, so that it
 * can be instantiated.
 * 
 *
 */
class ReifiedAbstractClass
{
	/**
	 * Keyed by the abstract class's name and filled only by createClass, so each class is
	 * generated at most once.
	 */
	private static Hashtable reifiedClassCache = new Hashtable();
        
	private ClassGen cg;
	private ConstantPoolGen cp;
	private InstructionFactory factory;
	
	private String className;
	private String abstractClassName;
	
	
	/**
	 * Synchronized so two threads cannot both generate and define the same class.
	 */
	protected synchronized static Class getClass(Class c) {	
		Class reified = (Class)reifiedClassCache.get(c.getName());
		if (reified == null) {
			reified = createClass(c);
		}
		return reified;
	}
	
	private static Class createClass(Class c) {
		ReifiedAbstractClass rac = new ReifiedAbstractClass(c);
		
        // Get the declared constructors on the class.
        Constructor[] constructors = c.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; ++i) {
        	
	        // Do not add constructors that are private.
	        if (!Modifier.isPrivate(constructors[i].getModifiers())) {
	        	rac.addConstructor(constructors[i]);
	        } 
        }
        
		ByteArrayOutputStream stream;
		try {
			stream = rac.bake();
			byte[] data = stream.toByteArray();

			// The cache is filled only after the class is defined successfully.
			Class clazz = JavaProxyClassLoader.instance().generateClass(rac.className, data, 0, data.length);
			reifiedClassCache.put(c.getName(), clazz);
			return clazz;
		}
        catch (java.io.IOException e) {
        	throw new java.lang.NoClassDefFoundError("Unable to reify " + c.getName());
        }
	}
	
	private ReifiedAbstractClass(Class c) {

        // ACC_SUPER gives invokespecial the standard superclass method lookup expected of current
        // class files.
        int classModifiers = Constants.ACC_SUPER;
        int modifiers = c.getModifiers();
        
        if (Modifier.isPublic(modifiers))
                classModifiers |= Constants.ACC_PUBLIC;
        else
        if (Modifier.isProtected(modifiers))
                classModifiers |= Constants.ACC_PROTECTED;
        
        abstractClassName = c.getName();
		// Example: a.B is reified as a.B__reified, in the same package name as the abstract class.
		className = abstractClassName + "__reified";

		// Create the ClassGen and do some setup.
		cg = new ClassGen(className, abstractClassName, "", classModifiers, new String[]{});
	    // Java 8 class file version.
	    cg.setMajor(Const.MAJOR_1_8);
	    cg.setMinor(Const.MINOR_1_8);
	    
		cp = cg.getConstantPool();
		factory = new InstructionFactory(cg, cp);
	}
			
	private ByteArrayOutputStream bake() throws java.io.IOException {
		ByteArrayOutputStream ostr = new ByteArrayOutputStream();
		
		cg.getJavaClass().dump(ostr);
		return ostr;
	}

	private void addConstructor(Constructor cons) {
		
		// Get the parameter list and create an array of Type objects,
		// one for each parameter.
		Class[] args = cons.getParameterTypes();
		Type[] argTypes = new Type[args.length];
		for (int i = 0; i < args.length; ++i)
			argTypes[i] = Type.getType(args[i]);
		
		// Table 4.1 in the JVM spec indicates how methods are
		// mapped to access flags.
		int methodType = 0;
		int modifiers = cons.getModifiers();
	        if (Modifier.isPublic(modifiers))
                methodType |= Constants.ACC_PUBLIC;
	        else
	        if (Modifier.isProtected(modifiers))
                methodType |= Constants.ACC_PROTECTED;
		
		InstructionList il = new InstructionList();
		// A methodType of 0 means package access. No throws clause is declared; the JVM does not
		// require one to propagate the super constructor's exceptions.
		MethodGen mg = new MethodGen(methodType, Type.VOID, argTypes, null, "<init>", className, il, cp);
		
		// Add opcodes to pass type args along properly.
		// Load 'this' on to the stack.
		int argPos = 0;
		// Local slot 0 holds this in a constructor.
		il.append(factory.createLoad(Type.OBJECT, argPos++));
		
		// Add the load instructions for all of the arguments.
		for (int i = 0; i < argTypes.length; ++i) {
			il.append(factory.createLoad(argTypes[i], argPos));
			// long and double take two local slots. Example: for parameters (long, int), the long
			// loads from slot 1 and the int from slot 3.
			if (argTypes[i] == Type.LONG || argTypes[i] == Type.DOUBLE)
				argPos += 2;
			else
				argPos += 1;
		}
		
		// Now we have all the arguments on the Java operand stack
		// so we can issue an invokespecial to the abstract
		// class's constructor (calling super()).
		il.append(this.factory.createInvoke(abstractClassName, "<init>", Type.VOID, argTypes, Constants.INVOKESPECIAL));

		// Issue return to finish constructor.
		il.append(InstructionFactory.createReturn(Type.VOID));			
		
		// Add the finished constructor to the class.
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		// Safe after getMethod(), which has already copied the instructions into the method.
		il.dispose();		
	}
		
}
