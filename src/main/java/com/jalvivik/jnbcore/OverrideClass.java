package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Generates a subclass of a java proxy class whose methods forward calls
 * to .Net overrides through the OverrideManager.
 */
class OverrideClass {
	/**
	 * The class generator, its constant pool and the instruction factory are built together, and
	 * every method added to this class must use this same constant pool.
	 */
	private ClassGen cg;
	private ConstantPoolGen cp;
	private InstructionFactory factory;

	// fully qualified name of the override class
	private String className;

	// fully qualified name of the class this class overrides
	private String baseClassName;

	// base class this class overrides
	private Class baseClass;
		
	// map .net primitive types to java
	private static HashMap typeMap;

	static {
		// These are the .Net primitive and string names that isOverridable resolves directly. Any
		// other argument name goes through ClassHelper.forName.
		typeMap = new HashMap();

		typeMap.put("System.Int32", Integer.TYPE);
		typeMap.put("System.Int64", Long.TYPE);
		typeMap.put("System.Int16", Short.TYPE);
		typeMap.put("System.Single", Float.TYPE);
		typeMap.put("System.Double", Double.TYPE);
		typeMap.put("System.SByte", Byte.TYPE);
		typeMap.put("System.Char", Character.TYPE);
		typeMap.put("System.Boolean", Boolean.TYPE);
		typeMap.put("System.String", String.class);
	}	
	
	/**
	 * Constructor.
	 * 
	 * @param className the name of the dynamically generated class this is used to create.
	 * @param baseClassName the name of the .Net class this class overrides.
	 * @exception ClassNotFoundException if the java proxy version of the .Net class cannot be found
	 */
	public OverrideClass(String className, String baseClassName) throws ClassNotFoundException {
        try {
            // use the reflection base class
            baseClass = Class.forName(baseClassName);
            this.baseClassName = baseClass.getName();

            // ACC_SUPER makes invokespecial calls to base methods resolve through the superclass,
            // which the generated constructors and base calls depend on.
            int access = Const.ACC_SUPER;

            // make it public or protected as appropriate
            int baseClassModifier = baseClass.getModifiers();
            if (Modifier.isPublic(baseClassModifier) ) {
                access |= Const.ACC_PUBLIC;
            } else if (Modifier.isProtected(baseClassModifier) ) {
                access |= Const.ACC_PROTECTED;
            }

            // append the override suffix to class name
            this.className = className + "__dotNetOverrides";

            // create the java proxy class generator
            cg = new ClassGen(this.className, baseClassName, "", access, new String[0]);

            // target class file version 52
            cg.setMajor(Const.MAJOR_1_8);
            cg.setMinor(Const.MINOR_1_8);

            cp = cg.getConstantPool(); // cg creates constant pool
		    factory = new InstructionFactory(cg, cp);

		    // create the contructors
            Constructor[] origConstructors = baseClass.getDeclaredConstructors();
            // Private constructors are skipped because the subclass could not call them.
            // Package-private ones are copied with no access flag.
            for (int i = 0; i < origConstructors.length; i++) {
                // don't replicate private ctors
                if (Modifier.isPrivate(origConstructors[i].getModifiers()) )
                    continue;

                addConstructor(origConstructors[i]);
            }
        } catch (java.lang.ClassNotFoundException  e) {
            throw new ClassNotFoundException(e.getMessage());
        }
	}
	
	/**
	 * Recreate the constructor in the override class.
	 * 
	 * @param origConstructor the constructor to recreate
	 */
	private void addConstructor(Constructor origConstructor) {	    
	    // get the types of the arguments
	    Class[] argClasses = origConstructor.getParameterTypes();
		Type[] args = new Type[argClasses.length];
		for (int i = 0; i < argClasses.length; i++) {
			args[i] = Type.getType(argClasses[i]);
		}
		
		// get the modifers of the ctor
		int modifier = 0;
		// A package-private constructor keeps modifier 0, so the copy is package-private as well.
		int ctorModifier = origConstructor.getModifiers();
		if (Modifier.isPublic(ctorModifier) ) {
		    modifier |= Const.ACC_PUBLIC;
		} else if (Modifier.isProtected(ctorModifier) ) {
		    modifier |= Const.ACC_PROTECTED;
		}

		InstructionList il = new InstructionList();
		MethodGen mg = new MethodGen(modifier, Type.VOID, args, null, "<init>", className, il, cp);
		
		// Slot 0 holds this, and long and double arguments take two slots each. For (int, long,
		// Object), the loads come from slots 1, 2 and 4.
		int localIndex = 0;
		il.append(factory.createLoad(Type.OBJECT, localIndex++));
		for (int i = 0; i < args.length; i++) {
			il.append(factory.createLoad(args[i], localIndex));
			if (args[i] == Type.LONG || args[i] == Type.DOUBLE) {
				localIndex += 2;
			} else {
				localIndex++;
			}

        }
		
		// This calls the base constructor with the same descriptor, so each non-private base
		// constructor gets exactly one forwarding copy.
		il.append(factory.createInvoke(baseClassName, "<init>", Type.VOID, args, Const.INVOKESPECIAL));
		il.append(factory.createReturn(Type.VOID));
		
		// Max stack and max locals can only be computed after every instruction has been appended.
		mg.setMaxStack();
		mg.setMaxLocals();
        cg.addMethod(mg.getMethod());
		
		// The instruction list can be released once getMethod has built the method from it.
		il.dispose();
	}
	
	/**
	 * Add a new method to the override class.
	 * @param name the name of the method.
	 * @param argSigs signatures of the arguments for the method.
	 * @param returnSig signature of the return type for the method.
	 * @param isPublicPar is the method public (otherwise, protected). 
	 * @param exceptionSigs signatures of exceptions that the method throws.
	 */
	public void addMethod(String name, String[] argSigs, String returnSig, boolean isPublicPar, String[] exceptionSigs) {
		// convert the signatures to Types
		Type[] argTypes = AbstractJavaProxyMethod.convertArgTypes(argSigs);
		Type returnType = DotNetArgTypeConverterJ2N.convertOneArgType(returnSig);
		Type[] exceptionTypes = AbstractJavaProxyMethod.convertArgTypes(exceptionSigs);
		
		// if this is not overridable, don't do this
		if (! isOverridable(name, argSigs) ) {
		    // Methods with no overridable match in the base hierarchy are silently left out of the
		    // class.
		    return;
		}
		
		// get the modifiers for the method
		int access;
		if (isPublicPar) {
			access = Const.ACC_PUBLIC;
		} else {
			access = Const.ACC_PROTECTED;
		}

		// create the method in parts - first, get the name, etc. for the method
		InstructionList il = new InstructionList();
		MethodGen mg = new MethodGen(access, returnType, argTypes, null, name, className, il, cp);
		
		// declare our exceptions (throws ...)
		for (int i = 0; i < exceptionSigs.length; i++) {
			// exceptionSigs must not be null. Each entry becomes a throws clause and also a
			// candidate in the rethrow chain below.
			mg.addException(exceptionSigs[i]);
		}		
		
		// create a local variable for the returned object info
		LocalVariableGen returnLocal = mg.addLocalVariable("r", Type.getType(OverrideResultInfo.class), il.getStart(), null);		
		
		// now, write the instructions for the method
		// add dotnet override info and pass it to OverrideManager method
	
        //      this.className, name, argSigs
		il.append(new PUSH(cp, this.className));
		// The generated code passes the override class name, not the base name, so the
		// dispatcher's class name must carry the "__dotNetOverrides" suffix to match.
		il.append(new PUSH(cp, name));
        // Each element is the JVM signature of an argument, for example "I" or
        // "Ljava/lang/String;".
        il.append(new PUSH(cp, argTypes.length));
		il.append(factory.createNewArray(Type.STRING, (short)1));
		for (int i = 0; i < argTypes.length; i++) {
			// DUP keeps the array reference on the stack, because each array store consumes one
			// copy.
			il.append(InstructionConst.DUP);
			il.append(new PUSH(cp, i));				
			il.append(new PUSH(cp, argTypes[i].getSignature()));
			il.append(factory.createArrayStore(Type.STRING));
		}

        // call to OverrideManager.isDotNetCall method
        il.append(factory.createInvoke("com.jalvivik.jnbcore.OverrideManager", "isDotNetCall", Type.BOOLEAN, new Type[] {Type.STRING, Type.STRING, new ArrayType(Type.STRING, 1)}, Const.INVOKESTATIC));

        // if the flag isn't true, jump to the next step
		BranchInstruction jumpToNextStep = factory.createBranchInstruction(Const.IFEQ, null);
        // A true result means this call is the .Net side invoking the Java method itself, so it
        // runs the base implementation. Any other call falls through to the jump and is forwarded
        // to .Net.
        il.append(jumpToNextStep);

        il.append(InstructionConst.ALOAD_0);
        // a long or double argument takes two slots
        for (int i = 0, slot = 1; i < argTypes.length; slot += argTypes[i++].getSize()) {
            il.append(factory.createLoad(argTypes[i], slot));
        }
        // INVOKESPECIAL calls the base version directly. A virtual call would dispatch back into
        // this override and loop.
        il.append(factory.createInvoke(this.baseClassName, name, returnType, argTypes, Const.INVOKESPECIAL));

        // return the base class's result
        il.append(factory.createReturn(returnType));

		// next step is to make the actual call to the .net object

		// self
		jumpToNextStep.setTarget(il.append(InstructionConst.ALOAD_0));

		// The receiver is already on the stack, followed by the method name, the signature array
		// and the boxed arguments that addOverrideCall expects.
		il.append(new PUSH(cp, name));
		il.append(new PUSH(cp, argTypes.length));
		il.append(factory.createNewArray(Type.STRING, (short)1));
		for (int i = 0; i < argTypes.length; i++) {
			il.append(InstructionConst.DUP);
			il.append(new PUSH(cp, i));				
			il.append(new PUSH(cp, argTypes[i].getSignature()));
			il.append(factory.createArrayStore(Type.STRING));
		}
		
		// parameter objects
		il.append(new PUSH(cp, argTypes.length));
		il.append(factory.createNewArray(Type.OBJECT, (short)1));
		for (int i = 0, slot = 1; i < argTypes.length; slot += argTypes[i++].getSize()) {
			il.append(InstructionConst.DUP);
			il.append(new PUSH(cp,i));
	
			// boxedType stays null for reference arguments, which are stored as they are.
			ObjectType boxedType = null;
			if (argTypes[i] instanceof BasicType) {
				// if it's a java basic type, get the type of its object wrapper
				boxedType = getBoxedType((BasicType)argTypes[i]);
				// The sequence is new, dup, load, <init>. It leaves one initialized wrapper for
				// the array store, for example new Integer, dup, iload, Integer.<init>(I).
				il.append(factory.createNew(boxedType)); // box it
				il.append(InstructionConst.DUP);
			}

			il.append(factory.createLoad(argTypes[i], slot));
			
			if (boxedType != null) {
				il.append(factory.createInvoke(boxedType.getClassName(), "<init>", Type.VOID, new Type[] {argTypes[i]}, Const.INVOKESPECIAL));
			}
			il.append(factory.createArrayStore(Type.OBJECT));
	    }			
		
		// hand the call over to OverrideManager.addOverrideCall
		il.append(
			factory.createInvoke(
				"com.jalvivik.jnbcore.OverrideManager", 
				"addOverrideCall", 
				Type.getType(OverrideResultInfo.class), 
				new Type[] {
					Type.OBJECT,
					Type.STRING,
					new ArrayType(Type.STRING, 1),
					new ArrayType(Type.OBJECT, 1)
				}, 
				Const.INVOKESTATIC));
	
		// store the OverrideResultInfo in the local variable
		il.append(factory.createStore(Type.OBJECT, returnLocal.getIndex()));
		
		// if isReturnValue is false, jump to the next step
        il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) );
		// When isReturnValue is false, result holds a throwable instead of a return value.
		il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "isReturnValue", Type.BOOLEAN));
		jumpToNextStep = factory.createBranchInstruction(Const.IFEQ, null);
		il.append(jumpToNextStep);

		// return value is true, so return from the method
		il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) );
		// Primitive results are unboxed with a checkcast to the wrapper followed by its xxxValue
		// call. A null result for a primitive return type throws NullPointerException at that
		// call.
		il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "result", Type.OBJECT));

		// For void, the fetched value stays on the operand stack and the return discards it.
		if (returnType == Type.VOID) {
		    // do nothing
		} else if (returnType == Type.BOOLEAN) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Boolean.class)));
			il.append(factory.createInvoke("java.lang.Boolean", "booleanValue", Type.BOOLEAN, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.BYTE) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Byte.class)));
			il.append(factory.createInvoke("java.lang.Byte", "byteValue", Type.BYTE, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.SHORT) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Short.class)));
			il.append(factory.createInvoke("java.lang.Short", "shortValue", Type.SHORT, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.CHAR) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Character.class)));
			il.append(factory.createInvoke("java.lang.Character", "charValue", Type.CHAR, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.INT) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Integer.class)));
			il.append(factory.createInvoke("java.lang.Integer", "intValue", Type.INT, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.LONG) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Long.class)));
			il.append(factory.createInvoke("java.lang.Long", "longValue", Type.LONG, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.DOUBLE) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Double.class)));
			il.append(factory.createInvoke("java.lang.Double", "doubleValue", Type.DOUBLE, new Type[0], Const.INVOKEVIRTUAL));
		} else if (returnType == Type.FLOAT) {
			il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Float.class)));
			il.append(factory.createInvoke("java.lang.Float", "floatValue", Type.FLOAT, new Type[0], Const.INVOKEVIRTUAL));
		} else {				
			// Reference results get only a checkcast, so a .Net value of the wrong type raises
			// ClassCastException in the caller.
			il.append(factory.createCheckCast((ReferenceType)returnType));
		}			
		
		il.append(factory.createReturn(returnType));
						
		// otherwise, check the exceptions and rethrow appropriate exception
		BranchInstruction branchToLastBlock = jumpToNextStep;
		for (int i = 0; i < exceptionTypes.length; i++) {
			// if it is not the right type, skip over the next segment, else push the throwable and throw it
			branchToLastBlock.setTarget(il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) ));
						
			il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "result", Type.OBJECT));
			il.append(factory.createInstanceOf((ReferenceType)exceptionTypes[i]));
			
			branchToLastBlock = factory.createBranchInstruction(Const.IFEQ, null);
			il.append(branchToLastBlock);
			
			il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) );
			il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "result", Type.OBJECT));
			il.append(factory.createCheckCast((ReferenceType)exceptionTypes[i]));
			il.append(InstructionConst.ATHROW);
		}
		
		// if it doesn't match any of the checked exceptions, it's probably one of the runtime ones.  rethrow
		branchToLastBlock.setTarget(il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) ));
		il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "result", Type.OBJECT));
		il.append(factory.createLoad(Type.OBJECT, returnLocal.getIndex()) );
		il.append(factory.createGetField("com.jalvivik.jnbcore.OverrideResultInfo", "result", Type.OBJECT));
		il.append(factory.createCheckCast((ReferenceType)Type.getType(java.lang.Throwable.class)));
		il.append(InstructionConst.ATHROW);
		
		mg.setMaxStack();
		mg.setMaxLocals();
        cg.addMethod(mg.getMethod());

		il.dispose();		
	}	
	
	/**
	 * This maps a BCEL primitive to its wrapper type for boxing arguments.
	 */
	private static ObjectType getBoxedType(BasicType t) {
		if (t == Type.BOOLEAN) {
			return (ObjectType)Type.getType(java.lang.Boolean.class);
		} else if (t == Type.BYTE) {
			return (ObjectType)Type.getType(java.lang.Byte.class);
		} else if (t == Type.CHAR) {
			return (ObjectType)Type.getType(java.lang.Character.class);
		} else if (t == Type.DOUBLE) {
			return (ObjectType)Type.getType(java.lang.Double.class);
		} else if (t == Type.FLOAT) {
			return (ObjectType)Type.getType(java.lang.Float.class);
		} else if (t == Type.INT) {
			return (ObjectType)Type.getType(java.lang.Integer.class);
		} else if (t == Type.LONG) {
			return (ObjectType)Type.getType(java.lang.Long.class);
		} else if (t == Type.SHORT) {
			return (ObjectType)Type.getType(java.lang.Short.class);
		}
		
		// Any other basic type, such as VOID, has no wrapper.
		return null;
	}
	
	/**
	 * Create a class from the bytecode
	 * 
	 * @return an object that represents the dynamically created class
	 */
	public Class bakeAndLoad() {
	    try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            cg.getJavaClass().dump(baos);
            // Class version 52 requires stack map frames for verification, and ClassGen output has
            // none, so they are added here before loading.
            byte[] bytes = StackMapUtil.addStackFramesWithAsm(baos.toByteArray());

            // use the java proxy loader to load the java proxy class
            return JavaProxyClassLoader.instance().generateClass(this.className, bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            // The IOException is turned into an Error, so callers need not declare it.
            throw new NoClassDefFoundError("Unable to create override class " + this.className);
        }
	}
	
	/**
	 * Can this method be overriden?  This excludes private, final, and static
	 * methods.
	 * 
	 * @param methodName the name of the method
	 * @param argSigs the .Net or java type names of the arguments
	 * @return true if a matching method can be overridden, false otherwise
	 */
	private boolean isOverridable(String methodName, String[] argSigs) {
	    // create an array of classes for the args
	    Class[] argClasses = new Class[argSigs.length];
	    for (int i = 0; i < argClasses.length; i++) {
	        try {
	            // .Net primitive names are looked up in typeMap first, and anything else is loaded
	            // by name.
	            Class argClass = (Class) typeMap.get(argSigs[i]);
	            if (argClass != null) {
	                argClasses[i] = argClass;
	            } else {
	                argClasses[i] = ClassHelper.forName(argSigs[i]);
	            }
	        } catch (java.lang.ClassNotFoundException e) {
	            // An unresolved argument leaves a null entry, and the lookup is still attempted
	            // with it.
	            argClasses[i] = null;
	        }
	    }
	    
	    // go up the class hierarchy looking for a method with a matching signature
	    Class currClass = baseClass;
	    // The search walks superclasses only, so a method declared only in an interface is not
	    // found. The first class that declares a matching method decides the answer.
	    while (currClass != null) {
	        try {
	            Method m = currClass.getDeclaredMethod(methodName, argClasses);
	            int modifiers = m.getModifiers();
	            
	            if (Modifier.isPrivate(modifiers) ||
	                    Modifier.isFinal(modifiers) |
	                    Modifier.isStatic(modifiers)) {
	                return false;
	            }
	            return true;
	        } catch (NoSuchMethodException e) {
	            // keep looking
	            currClass = currClass.getSuperclass();
	        }
	    }
	    
	    // No class up the chain declares a matching method.
	    return false;
	}
}
