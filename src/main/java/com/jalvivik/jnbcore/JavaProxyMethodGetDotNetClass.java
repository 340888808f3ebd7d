package com.jalvivik.jnbcore;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Generates the static GetDotNetClass method of a proxy class, which returns the System.Type of
 * the proxied .NET class and stores it in the private static field s_dotNetClass.
 */
class JavaProxyMethodGetDotNetClass extends JavaProxyMethod 
{
	private static final String GETDOTNETCLASS = "GetDotNetClass";

	private static final String SYSTEM_TYPE = "System.Type";

	private static final String ARGCONVERTER = "com.jalvivik.jnbcore.ArgConverter";
	
	private static final String GETTYPE = "getType";
	
	private static final String CLASSBACKINGFIELD = "s_dotNetClass";

	//--------------------------------------------------------------------------------
	// Constructor
	//--------------------------------------------------------------------------------
	public JavaProxyMethodGetDotNetClass(ClassGen cgen, 
			ConstantPoolGen cp, 
			InstructionFactory f) 
	{
		// Adds s_dotNetClass to the class being built, so every proxy class that gets this method
		// also gets the field that the method body writes.
		super(cgen,
				cp,
				f,
				true,
				false,
				GETDOTNETCLASS,
				new String[0],
				null,
				SYSTEM_TYPE,
				false,
				true);
		
		// add the backing field for the class
		cgen.addField(new FieldGen(
				Const.ACC_STATIC | Const.ACC_PRIVATE,
				DotNetArgTypeConverterJ2N.convertOneArgType(SYSTEM_TYPE),
			    CLASSBACKINGFIELD,	
			    cp).getField());
	}
	
	//--------------------------------------------------------------------------------
	// GetDotNetClass
	//--------------------------------------------------------------------------------
	protected void generateMethodBody()
	{
		// first we get the static proxy object (from the class
		// DotNetObjectBase, since in this case we're inside one of
		// our generated classes
		
		il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",  
				IDOTNETSIDEPROXY_TYPE, EmptySignature, Const.INVOKESTATIC));	
			
		// next, on that object, we will call the static method
		// "getType" of the class ArgConverter

		// prepare the args
		//
		// first, the class and method names to call
		//
		il.append(new PUSH(cp, ARGCONVERTER));
		// Operands for objectStaticCall go on the stack in this order: proxy, class name, method
		// name, String[] of .NET argument types, then Object[] of argument values.
		il.append(new PUSH(cp, GETTYPE));
		   
		// now we have to replicate the args to getType
		il.append(new PUSH(cp, 1)); // size of args

		// first, declare a buffer to store the arguments
		il.append(new ANEWARRAY(cp.addClass(Type.STRING)));
						
		// now store signature of the one argument (the name of the object)
		il.append(InstructionConst.DUP);
		il.append(new PUSH(cp, 0));
		// The one-element type array says getType takes one argument, the .NET class name as a
		// System.String.
		il.append(new PUSH(cp, "System.String"));
		il.append(InstructionConst.AASTORE);
			
		// now add the args...here there's just one: the name of the class
		il.append(new PUSH(cp, 1)); // size of args
		il.append(new ANEWARRAY(cp.addClass(Type.OBJECT)));
		il.append(InstructionConst.DUP);
		il.append(new PUSH(cp, 0));
		// Reads the static String field dotNetType of the class being generated, so that class
		// must declare it before this method runs.
		il.append(factory.createFieldAccess(name, "dotNetType", Type.STRING, Const.GETSTATIC));
		il.append(InstructionConst.AASTORE);
			
		// now call the method
		Type returnT = DotNetArgTypeConverterJ2N.convertOneArgType(returnClass);
		il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", "objectStaticCall", 
				Type.OBJECT, staticCallSignature, Const.INVOKEINTERFACE));	
		
		// convert the result back to java
		il.append(factory.createCheckCast(Type.OBJECT));
		// convertObjToJava takes the raw result and the Java type name of System.Type, then a
		// proxy (null in the static case).
		il.append(new PUSH(cp, DotNetArgTypeConverter.convertToJavaType(returnClass)));
		if (!isStatic)
		{
			il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
                    IDOTNETSIDEPROXY_TYPE, Const.GETFIELD));
		}
		else
		{
			// for static calls we don't need an actual proxy
			il.append(InstructionConst.ACONST_NULL);
		}
        il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertObjToJava", 
        		Type.OBJECT, convertSig, Const.INVOKESTATIC));
        
        // if this is an instance call, give the result
        // this object's dotnet-side proxy
		if (!isStatic)
		{
			// DUP so the copy receives this object's proxy through PUTFIELD while the original
			// stays on the stack to be cast and returned.
			il.append(new DUP());
			il.append(factory.createCheckCast((ReferenceType) returnT));

			il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
			il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
					  IDOTNETSIDEPROXY_TYPE, Const.GETFIELD));		
			il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
					IDOTNETSIDEPROXY_TYPE, Const.PUTFIELD));
		}
		
		// cast the result to the return type
		il.append(factory.createCheckCast((ReferenceType) returnT));
		
		// store it in the static field
		il.append(new DUP());
		il.append(factory.createFieldAccess(name,
				CLASSBACKINGFIELD,
				DotNetArgTypeConverterJ2N.convertOneArgType(SYSTEM_TYPE),
				Const.PUTSTATIC));
		
		// and return
		il.append(factory.createReturn(returnT));			
	} 	
}
