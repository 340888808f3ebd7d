package com.jalvivik.jnbcore;

import java.util.Hashtable;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Generates the "Set_<name>" method of a proxy property, including indexed properties, which
 * forwards the value to the .NET side.
 */
class JavaProxyPropertySetter extends AbstractJavaProxyMethod
{
	/**
	 * Maps the BCEL value type to the proxy setter name. String and Object share the object
	 * setter, and getProxyMethodName falls back to it for any type not listed.
	 */
	private static Hashtable staticProxyMethodTable = new Hashtable();


	private static Hashtable instanceProxyMethodTable = new Hashtable();

 	static
	{
		staticProxyMethodTable.put(Type.BOOLEAN,
				"setBooleanStaticProperty");
		staticProxyMethodTable.put(Type.BYTE,
				"setByteStaticProperty");
		staticProxyMethodTable.put(Type.CHAR,
				"setCharStaticProperty");
		staticProxyMethodTable.put(Type.SHORT,
				"setShortStaticProperty");
		staticProxyMethodTable.put(Type.INT,
				"setIntStaticProperty");
		staticProxyMethodTable.put(Type.LONG,
				"setLongStaticProperty");
		staticProxyMethodTable.put(Type.FLOAT,
				"setFloatStaticProperty");
		staticProxyMethodTable.put(Type.DOUBLE,
				"setDoubleStaticProperty");
		staticProxyMethodTable.put(Type.STRING,
				"setObjectStaticProperty");
		staticProxyMethodTable.put(Type.OBJECT,
				"setObjectStaticProperty");
		
		instanceProxyMethodTable.put(Type.BOOLEAN,
				"setBooleanInstanceProperty");
		instanceProxyMethodTable.put(Type.BYTE,
				"setByteInstanceProperty");
		instanceProxyMethodTable.put(Type.CHAR,
				"setCharInstanceProperty");
		instanceProxyMethodTable.put(Type.SHORT,
				"setShortInstanceProperty");
		instanceProxyMethodTable.put(Type.INT,
				"setIntInstanceProperty");
		instanceProxyMethodTable.put(Type.LONG,
				"setLongInstanceProperty");
		instanceProxyMethodTable.put(Type.FLOAT,
				"setFloatInstanceProperty");
		instanceProxyMethodTable.put(Type.DOUBLE,
				"setDoubleInstanceProperty");
		instanceProxyMethodTable.put(Type.STRING,
				"setObjectInstanceProperty");
		instanceProxyMethodTable.put(Type.OBJECT,
				"setObjectInstanceProperty");
	}


	public JavaProxyPropertySetter(ClassGen cgen, 
			ConstantPoolGen cp, 
			InstructionFactory f,
			String [] propModifiers,
			String propName,
			String propClassName,
			String[] indexerClasses,
			String[] indexerNames,
			int byValueCode,
			boolean isOverride,
			int numConsts,
			boolean isInterface) 
	{
		// Parameter order is numConsts System.Type args, then "value", then the indexers. Example:
		// numConsts 2 and one int indexer give ["System.Type", "System.Type", propClass, indexer
		// class].
		super(cgen,
				cp,
				f,
				isStatic(propModifiers),
				isAbstract(propModifiers),
				"Set_" + stripExplicitInterface(propName),
				createParamClasses(indexerClasses,
						propClassName,
						numConsts),
				paramNames(indexerNames, 
						numConsts),// this includes the name of the "value" arg
				"System.Void",
				indexerClasses,
				indexerNames,
				null,
				byValueCode,
				isOverride,
				propName,
				isInterface);
	}
	
	/**
	 * Keeps the text after the last dot, so "IFoo.Bar" gives "Bar". A name without a dot is
	 * returned unchanged.
	 */
	private static String stripExplicitInterface(String name)
	{
		int index = name.lastIndexOf('.');
		if (index == -1)
		{
			return name;
		}
		else
		{
			return name.substring(index + 1);
		}
	}

	private static String[] createParamClasses(String[] indexerClasses,
			String propClassName,
			int numConsts)
	{
		// indexerClasses must not be null. An empty array means a plain, non-indexed property.
		int indexerLength = indexerClasses.length;
		String[] retVal = new String[indexerLength + numConsts + 1];
		
		// first, numConsts args of class System.Type
		for (int i = 0; i < numConsts; i++)
		{
			retVal[i] = "System.Type";
		}
		
		// next, one arg of prop class
		retVal[numConsts] = propClassName;
		
		// now copy the indexer classes
		for (int i = 0; i < indexerLength; i++)
		{
			retVal[i + numConsts + 1] = indexerClasses[i];
		}
		
		return retVal;
	}

	/**
	 * Names line up with createParamClasses: numConsts 2 and one indexer "i" give ["arg0", "arg1",
	 * "value", "i"].
	 */
	private static String[] paramNames(String[] indexerNames,
			int numConsts)
	{
		int indexerLength = indexerNames.length;
		String[] retVal = new String[indexerLength + numConsts + 1];
		
		// first, numConsts args named "arg0", "arg1", ...
		for (int i = 0; i < numConsts; i++)
		{
			retVal[i] = "arg" + i;
		}
		
		// next, one arg named "value"
		retVal[numConsts] = "value";
		
		// now copy the indexer names
		for (int i = 0; i < indexerLength; i++)
		{
			retVal[i + numConsts + 1] = indexerNames[i];
		}
		
		return retVal;
	}


	protected final int getNumIndexers()
	{
		return indexerClasses.length;
	}
	
	protected void generateMethodBody()
   {
	  int numIndexers = indexerClasses.length;
	  // With parameters built by createParamClasses this equals numConsts. Example: 4 params - 1
	  // indexer - 1 = 2, the slot of "value".
	  int propIndex = paramClasses.length - numIndexers - 1;
	  String propName = realPropertyName;
	  String valueClass = paramClasses[propIndex];
	  Type valueType = DotNetArgTypeConverterJ2N.convertOneArgType(valueClass);
	
		// The by-value branches apply only to instance setters. Static setters always go through
		// the proxy.
		if (byValueCode != 0 && !isStatic)
		{
			if (byValueCode == 1
					&& indexerClasses.length == 0)
			{
				// we're going to treat this as a regular set of the
				// backing field for by value objects
				
				// load "this"
				il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
				
				// load the argument as a local variable (this should work for
				// primitive types as well as objects)
				if (DotNetArgTypeConverterJ2N.isPrimitive(valueClass))
				{
					il.append(InstructionFactory.createLoad(valueType, argIndices[0]));
				}
				else
				{
					il.append(InstructionFactory.createLoad(Type.OBJECT, argIndices[0]));
				}				
		           
		           
		        // The class being generated must declare a field "m_" + name of type valueType, or
		        // PUTFIELD fails at run time.
		        String fieldName = "m_" + 
		        DotNetArgTypeConverter.removeBrackets(propName);    
		        il.append(factory.createFieldAccess(name, 
		           fieldName,
		           valueType, 
		           Const.PUTFIELD));
		        
		        // the return statement
		        il.append(factory.createReturn(Type.VOID));
			}
			else
			{
				// other by-value cases aren't supported
            //
            // just throw
			   il.append(factory.createNew(NOTIMPLEMENTEDEXCEPTION_TYPE));
			   // DUP so a reference remains after INVOKESPECIAL <init> consumes one, leaving the
			   // exception for ATHROW.
			   il.append(InstructionConst.DUP);
			   il.append(factory.createInvoke("com.jalvivik.jnbcore.NotImplementedException",
			           "<init>",
			           Type.VOID,
			           new Type[0],
			           Const.INVOKESPECIAL));
			      
			   il.append(InstructionConst.ATHROW);
			}
		}
		else
		{
         // first we get the proxy object
         if (isStatic)
         {
            // for class-level properties, we use the "current"
            // dotnet-side proxy for this class
                             
            il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",  
                                                      IDOTNETSIDEPROXY_TYPE, EmptySignature, Const.INVOKESTATIC));	
         }
         else
         {
            // for the instance-level calls, aka object-level properties,
            // we use the dotnet-side proxy of the current instance
            
            il.append(InstructionFactory.createLoad(Type.OBJECT, thisIndex));
            il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "myDotNetSideProxy",
                     IDOTNETSIDEPROXY_TYPE, Const.GETFIELD));
         }
         
         // now the object handle (for instance calls) or the name of the class
         // (for static calls)
         if (isStatic)
         {
            // Static setters identify the target by its .NET class name (String). Instance setters
            // identify it by theObjID (long), matching the first entry of typeArray.
            il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(this.name)));
         }
         else
         {
            // it's an instance call, so load "this"
            il.append(factory.createLoad(Type.OBJECT, thisIndex));
            il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "theObjID",
            		Type.LONG, Const.GETFIELD));
         }
         
         // send the name of the property
         il.append(new PUSH(cp, propName));
         
         // send the dotnet classname of the property
         il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(valueClass)));
         
         // now push the "value" argument
         if (DotNetArgTypeConverterJ2N.isPrimitive(valueClass))
         {
         	// A primitive value is loaded from its local slot. A non-primitive value is read from
         	// the args array at propIndex.
         	il.append(InstructionFactory.createLoad(valueType, argIndices[propIndex]));
         }
         else
         {
         	il.append(InstructionFactory.createLoad(Type.OBJECT, argsIndex));
				il.append(new PUSH(cp, propIndex));
				il.append(InstructionConst.AALOAD);
         }
         
         // a buffer size for the classes
         il.append(new PUSH(cp, propIndex + numIndexers));
         
         // allocate a buffer
         il.append(new ANEWARRAY(cp.addClass(Type.STRING)));
         
         // now create a loop to store the data types
         // of the args
         for (int i = 0; i < propIndex + numIndexers; i++)
         {
            il.append(InstructionConst.DUP);
            il.append(new PUSH(cp, i));
            if (i < propIndex)
            {
               il.append(new PUSH(cp, "System.Type"));
            }
            else
            {
               il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(
                     indexerClasses[i - propIndex])));
            }

            il.append(InstructionConst.AASTORE);
         }	
		 
         // get the argument buffer
         il.append(InstructionConst.DUP);
         il.append(new PUSH(cp, propIndex + numIndexers));
         il.append(new ANEWARRAY(cp.addClass(Type.OBJECT)));
         
         // now create a loop to put the args into the args buffer,
         // in the order of the formal declarations (skipping the value)
         for (int i = 0; i < propIndex + numIndexers; i++)
         {
            il.append(InstructionConst.DUP);
            il.append(new PUSH(cp, i));
            if (i < propIndex)
            {
               pushValue(il, argIndices[i], paramClasses[i]);
            }
            else
            {
               // Skips the value parameter at propIndex. Example: with 2 consts, the first indexer
               // (i = 2) comes from argIndices[3].
               pushValue(il, argIndices[i + 1], indexerClasses[i - propIndex]);
            }
            il.append(InstructionConst.AASTORE);
         }
         
		
		 // convert the args from their Java form before sending
		 // them to the dotnet side
		 il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", 
				"convertArgsFromJava",
			    new ArrayType(Type.OBJECT, 1),
		   		new Type[] {  // the arg types and the args
                	new ArrayType(Type.STRING, 1),
		   			new ArrayType(Type.OBJECT, 1)
		   		},
		   		Const.INVOKESTATIC));
		 
		         
         // call the underlying set method on the proxy
         Type valueTypeToUse;
         // Non-primitive values are passed to the proxy as Object, matching the object-setter
         // signatures.
         if (DotNetArgTypeConverterJ2N.isPrimitive(valueClass))
         {
            valueTypeToUse = valueType;
         }
         else
         {
            valueTypeToUse = Type.OBJECT;
         }

        Type[] typeArray;
        if (isStatic)
        {
        	typeArray = new Type [] // these types are the args to the Proxy method
				{
				Type.STRING, // the name of the dotnet class
				Type.STRING, // the name of the property
				Type.STRING, // the 'value' type
				valueTypeToUse, // the value itself
				new ArrayType(Type.STRING, 1), // the arg types
				new ArrayType(Type.OBJECT, 1)  // the args themselves (as objects, as above)
				};
        }
		else
		{
            typeArray = new Type [] // these types are the args to the Proxy method
                 {
                  Type.LONG, // the object ID
                  Type.STRING, // the name of the property
                  Type.STRING, // the 'value' type
                  valueTypeToUse, // the value
                  new ArrayType(Type.STRING, 1), // the arg types
                  new ArrayType(Type.OBJECT, 1)  // the args themselves (as objects, as above)
                 };
		}
		
        // The name must match typeArray: the primitive setters take the primitive value type, the
        // object setters take Object.
        String proxyMethodName = getProxyMethodName(isStatic, valueType);
        
        il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy",
                                       proxyMethodName,
                                       Type.VOID,
                                       typeArray,
                                       Const.INVOKEINTERFACE));		
		
        il.append(factory.createReturn(Type.VOID));
      
		}
   }
	
	private static String getProxyMethodName(boolean isStatic, Type type)
	{
		String methodName = null;
		if (isStatic)
		{
			methodName = (String) staticProxyMethodTable.get(type);
			if (methodName != null)
			{
				return methodName;
			}
			else
			{
				return "setObjectStaticProperty";
			}
		}
		else
		{
			methodName = (String) instanceProxyMethodTable.get(type);
			if (methodName != null)
			{
				return methodName;
			}
			else
			{
				return "setObjectInstanceProperty";
			}
		}
	}
}
