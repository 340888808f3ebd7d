package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Class JavaProxyBridgeMethod represents a bridge method in a Java-side proxy class
 * 
 */
public class JavaProxyBridgeMethod extends AbstractJavaProxyMethod 
{
	/**
	 * Creates a new bridge call method.
	 * 
	 * @param cg the bcel class for the proxy to contain this method
	 * @param cp the constant pool of the proxy
	 * @param factory the factory for creating bcel definitions 
	 * @param name the name of the original class (the class for which this method is bridging)
	 * @param params the parameter classes of the method that this method is bridging to
	 * @param origParams the parameter classes of the method that this method is bridging FROM
	 * @param methodName the name of the bridge method 
	 * @param returnType the return class 
	 * @param isVirtual true if the method is virtual
	 * @param isAbstract true if the method is abstract
	 */
	public JavaProxyBridgeMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, 
			String name, String[] params, String[] origParams, String methodName, String returnType, 
			boolean isVirtual, boolean isAbstract, boolean[] strPos) {
		//not static, no index, no callOrigin, name + of bridged class, params we're bridging TO, name of the methodWeBridgeTo (eg .NET equiv of it), name of the method, 
		super(cg, cp, factory, false, false, name, params, origParams, returnType, null, null, null, -1, isVirtual, null, true, isAbstract, strPos, true, methodName);
	}
	
	/**
	 * Generates a body that forwards to methodName on class name and adapts the result to
	 * returnClass. For example, with two parameters the body loads this from slot 0, the
	 * parameters from slots 1 and 2, invokes, converts, and returns.
	 */
	protected void generateMethodBody()
	{
		//get the types from the class names
		Type[] types = new Type[paramClasses.length];
		// Maps each parameter class name to the bytecode type that decides which load instruction
		// is used.
		for(int i=0; i<types.length; i++)
			types[i] = DotNetArgTypeConverterJ2N.convertOneArgType(paramClasses[i]);
		
		//write out the method body, load the param vars and call the orig method
    	il.append(factory.createLoad(Type.OBJECT, thisIndex));//'this' at index 0
    	for(int i=0; i<types.length; i++)
    		il.append(factory.createLoad(types[i], argIndices[i]));//params from their slots (a long or double takes two)
    	// The invoke leaves the original return value on the stack. Each branch below converts
    	// that value in place.
    	il.append(factory.createInvoke(name, methodName, DotNetArgTypeConverterJ2N.convertOneArgType(originalReturnClass), types, Constants.INVOKEVIRTUAL));//name of the .NET class, the orig .NET method name, its return type, and the param types
    	if(returnClass.equals("System.Object")) {//return is System.Object (.NET Object)
	    	if(originalReturnClass.equals("System.String")) {//return is a .NET System.String
	    		// A Java String result is wrapped as a .NET string object, then cast to
	    		// System.Object to match the declared return type.
	    		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapperFactory", "makeDotNetString", Type.OBJECT, new Type[] {Type.STRING}, Constants.INVOKESTATIC));
	    		//not sure I don't have to do something else here
	    		il.append(factory.createCheckCast((ReferenceType)Type.getType("L" + ("System/Object").replace('.','/') + ";")));
	    	} else if(originalReturnClass.contains("[]")) {	//is an array or multi-dim array
	    		// Arrays, including multi-dimensional ones (any name containing "[]"), are wrapped
	    		// as a .NET array.
	    		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapperFactory", "makeDotNetArray", Type.OBJECT, new Type[] {Type.OBJECT}, Constants.INVOKESTATIC));
	    		il.append(factory.createCheckCast((ReferenceType)Type.getType("L" + ("System/Object").replace('.','/') + ";")));
	    	} else {//assume an enum
		    	//try and convert the object to an enum on the .net side
	    		il.append(new DUP());
	    		// The DUP keeps a copy of the result, because instanceof consumes the value it
	    		// tests.
	    		il.append(factory.createInstanceOf((ReferenceType)Type.getType(Enum.class)));
	    		// When the value is not an Enum (null included), this jumps past makeDotNetEnum
	    		// and the value reaches the cast unchanged.
	    		BranchInstruction branch = factory.createBranchInstruction(Constants.IFEQ, null);
	    		il.append(branch);
	    		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapperFactory", "makeDotNetEnum", Type.OBJECT, new Type[] {Type.OBJECT}, Constants.INVOKESTATIC));
	    		// Both paths end at this cast, so the stack holds one System.Object either way.
	    		branch.setTarget(il.append(factory.createCheckCast((ReferenceType)Type.getType("L" + "System.Object".replace('.','/') + ";"))));
	    	}
    	} else if(returnClass.equals("System.Collections.Generic.IEnumerable__1")) {//return is IENumerable<T>, assume anything that needs the implicit conversion 
	    	// When the return type is IEnumerable__1, only String and array results are converted.
	    	// Any other result is returned as invoked.
	    	if(originalReturnClass.equals("System.String")) {//return is a .NET System.String
	    		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapperFactory", "makeDotNetString", Type.OBJECT, new Type[] {Type.STRING}, Constants.INVOKESTATIC));
	    		//not sure I don't have to do something else here
	    		il.append(factory.createCheckCast((ReferenceType)Type.getType("L" + ("System/Object").replace('.','/') + ";")));
	    	} else if(originalReturnClass.contains("[]")) {	//is an array or multi-dim array
	    		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetWrapperFactory", "makeDotNetArray", Type.OBJECT, new Type[] {Type.OBJECT}, Constants.INVOKESTATIC));
	    		il.append(factory.createCheckCast((ReferenceType)Type.getType("L" + ("System/Collections/Generic/IEnumerable__1").replace('.','/') + ";")));//very important it is NOT IEnumerable
	    	}
    	}
    	// The return instruction is chosen from returnClass, the interface-side type, not from the
    	// original return type.
    	il.append(factory.createReturn(DotNetArgTypeConverterJ2N.convertOneArgType(returnClass)));//has a return value of the interface type
	}
}
