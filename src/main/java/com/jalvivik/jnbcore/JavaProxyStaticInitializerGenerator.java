package com.jalvivik.jnbcore;

import java.util.ArrayList;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class JavaProxyStaticInitializerGenerator extends AbstractJavaProxyMethod
{
	private static final String CLINIT = "<clinit>";

	
	/**
	 * Passes fieldInfos through to the base class, where generateMethodBody reads it as fieldInfo.
	 */
	public JavaProxyStaticInitializerGenerator(ClassGen cgen, 
			ConstantPoolGen cp, 
			InstructionFactory f,
			ArrayList fieldInfos) 
	{
		super(cgen,
				cp,
				f,
				true,
				false,
				CLINIT,
				new String[0],
				new String[0],
				"System.Void",
				null,
				null,
				fieldInfos, 
				0,   
				false,
				null,
				true);
	}

	//--------------------------------------------------------------------------------
	// <clinit>
	//--------------------------------------------------------------------------------
	protected void generateMethodBody()
	{
			// Fields are set in the order they were added. With an empty list the initializer is
			// just RETURN.
			for (int i = 0; i < fieldInfo.size(); i++)
			{
				generateOneAccess((JavaProxyStaticInitializer.FieldInfo) fieldInfo.get(i));
			}
			
			il.append(InstructionConst.RETURN);
	} 
	
	private void generateOneAccess(JavaProxyStaticInitializer.FieldInfo fi)
	{
		String fieldName = fi.fieldName;
		String fieldClass = fi.fieldClass;
		Type fieldType = DotNetArgTypeConverterJ2N.convertOneArgType(fieldClass);
		
      // first we get the static proxy object (from the class
      // DotNetObjectBase, since in this case we're inside one of
      // our generated classes
      
      il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "getCurrentDotNetSideProxy",  
               IDOTNETSIDEPROXY_TYPE, EmptySignature, Const.INVOKESTATIC));	
			
		// next, on that object, we will call the method
		// "getObjectStaticField" of the class IDotNetSideProxy

      // this method takes four things: the name of the class,
      // the name of the field, the arguments, and the class of the field

      // prepare the first and second args
      il.append(new PUSH(cp, DotNetArgTypeConverter.convertToDotNet(name)));
		// Stack for getObjectStaticField: proxy, .NET class name, field name, null args, then the
		// .NET class of the field.
		il.append(new PUSH(cp, fieldName));
		
      // now the array of args
      il.append(InstructionConst.ACONST_NULL);  // no args to a get
      
      // the class of the field
      il.append(new PUSH(cp, fieldClass));
      
      // The field value comes back as Object and is converted to the Java type named by
      // convertToJavaType before the cast.
      Type returnT = Type.OBJECT;
      il.append(factory.createInvoke("com.jalvivik.jnbcore.IDotNetSideProxy", 
            "getObjectStaticField", 
            returnT, 
            new Type [] {Type.STRING, Type.STRING, new ArrayType(Type.OBJECT, 1), Type.STRING}, 
            Const.INVOKEINTERFACE));	
			
		
      // ...and the class to convert to
      il.append(new PUSH(cp,
            DotNetArgTypeConverter.convertToJavaType(
            fieldClass)));
            
      // convert the result back to java      

        il.append(factory.createInvoke("com.jalvivik.jnbcore.DotNetObjectBase", "convertObjToJava", 
              returnT, 
              new Type [] {Type.OBJECT, Type.STRING},
              Const.INVOKESTATIC));
        
        // cast it to the type of the field
        il.append(factory.createCheckCast((ReferenceType) fieldType));

		  // fieldType must be a reference type, since the cast above fails during generation for a
		  // primitive. The class must also declare a static field with this name and type.
		  il.append(factory.createFieldAccess(name,
				fieldName,
				fieldType,
				Const.PUTSTATIC));
 	}
}
