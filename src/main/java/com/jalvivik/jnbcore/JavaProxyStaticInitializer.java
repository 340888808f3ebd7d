/*
 * Collects the static fields of a generated proxy class, each with its name and dotnet class name,
 * then close passes the whole list to JavaProxyStaticInitializerGenerator, whose static
 * initializer fetches each field's value from the dotnet side.
 */
package com.jalvivik.jnbcore;

import java.util.ArrayList;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;

public class JavaProxyStaticInitializer  
{
	private ArrayList fieldInfo;
	
	
	public JavaProxyStaticInitializer()
	{
		fieldInfo = new ArrayList();
	}
	
	public void addToStaticInitializer(FieldGen field,
			String fieldName,
			String fieldClass)
	{
		fieldInfo.add(new FieldInfo(field,
				fieldName,
				fieldClass));
	}
	
	public void close(ClassGen cgen, 
			ConstantPoolGen cp, 
			InstructionFactory f)
	{
		// The new generator instance is not kept; the list goes to it as is, not copied.
		new JavaProxyStaticInitializerGenerator(cgen,
				cp, 
				f, 
				fieldInfo);
	}
	
	public static class FieldInfo
	{
		public FieldGen field;
		public String fieldName;
		public String fieldClass;
		
		public FieldInfo(FieldGen field,
				String fieldName,
				String fieldClass)
		{
			this.field = field;
			this.fieldName = fieldName;
			this.fieldClass = fieldClass;
		}
	}
}
