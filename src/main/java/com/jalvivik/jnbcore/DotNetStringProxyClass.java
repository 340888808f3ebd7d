/*
 * Builds, with BCEL, the bytecode of a class named System.DotNetString whose private String field
 * holds the wrapped Java string. The constructor does all the work: it adds the field, a
 * one-argument constructor, and the accessors stringValue, getWrappedValue and toString, which all
 * read that field. It then passes the interface list to generateInterfaceStubs. bake is called
 * after construction and turns the finished class into class-file bytes.
 */
package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

class DotNetStringProxyClass extends AbstractDotNetWrapperProxyClass {
	//Names
	private final static String STRINGVALUEFIELD = "m_stringValue";
	private final static String STRINGVALUE = "stringValue";
	private final static String GETWRAPPEDVALUE = "getWrappedValue";
	private final static String TOSTRING = "toString";
	private final static String ICOMPARABLE = "System.IComparable";
	private final static String ICOMPARABLE1 = "System.IComparable__1";
	private final static String ICLONEABLE = "System.ICloneable";
	private final static String ICONVERTIBLE = "System.IConvertible";
	private final static String IENUMERABLE = "System.Collections.IEnumerable";
	private final static String IENUMERABLE1 = "System.Collections.Generic.IEnumerable__1";
	private final static String IEQUATABLE1 = "System.IEquatable__1";
	/**
	 * The same array is handed both to the superclass constructor and to generateInterfaceStubs,
	 * so an interface added here is declared and stubbed together.
	 */
	private final static String[] INTERFACES = new String[] {"com.jalvivik.jnbcore.DotNetWrapper", ICOMPARABLE, ICOMPARABLE1, ICLONEABLE, 
														   ICONVERTIBLE, IENUMERABLE, IENUMERABLE1, IEQUATABLE1};
	private final static String JAVALANGSTRING = "java.lang.String";
	
	public DotNetStringProxyClass(boolean verboseMode) {
		// The generated class is named System.DotNetString and its parent is System.Object.
		super("System.DotNetString", "System.Object", INTERFACES, false, false, verboseMode, true, false);
		
		FieldGen fg = new FieldGen(Constants.ACC_PRIVATE, Type.STRING, STRINGVALUEFIELD, cp);
		cg.addField(fg.getField());
		
		//constructors 
		InstructionList il = new InstructionList();
		// Local slot 0 is this and slot 1 is the String argument, which is what the loads below
		// use.
		MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, new Type[] {Type.STRING}, new String[] {"arg0"}, "<init>", name, il, cp);
		il.append(factory.createLoad(Type.OBJECT, 0));
		// The parent constructor takes the static marker from DotNetObjectBase plus the class name
		// pushed next, so the parent is set up before the field is written.
		il.append(factory.createFieldAccess("com.jalvivik.jnbcore.DotNetObjectBase", "marker", MARKER_TYPE, Constants.GETSTATIC));
		il.append(new PUSH(cp, name));
		il.append(factory.createInvoke(parent, "<init>", Type.VOID, new Type[] {MARKER_TYPE, Type.STRING}, Constants.INVOKESPECIAL));
		il.append(factory.createLoad(Type.OBJECT, 0));		
		il.append(factory.createLoad(Type.OBJECT, 1));
		// Stores the constructor argument into m_stringValue; nothing else in the generated class
		// writes the field.
		il.append(factory.createFieldAccess(name, STRINGVALUEFIELD, Type.STRING, Constants.PUTFIELD));
		il.append(factory.createReturn(Type.VOID));
		// The maximum stack and local sizes are computed from the finished instruction list, so
		// this must follow the last append and come before getMethod.
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
		
		//stringValue
		il = new InstructionList();
		mg = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS, new String[] {}, STRINGVALUE, name, il, cp);
		il.append(factory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(name, STRINGVALUEFIELD, Type.STRING,Constants.GETFIELD));
		il.append(factory.createReturn(Type.OBJECT));
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
		
		//getwrappedvalue
		il = new InstructionList();
		// Returns the same field as stringValue but is declared to return Object.
		mg = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT, Type.NO_ARGS, new String[] {}, GETWRAPPEDVALUE, name, il, cp);
		il.append(factory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(name, STRINGVALUEFIELD, Type.STRING,Constants.GETFIELD));
		il.append(factory.createReturn(Type.OBJECT));
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
		
		//toString
		il = new InstructionList();
		mg = new MethodGen(Constants.ACC_PUBLIC, Type.STRING, Type.NO_ARGS, new String[] {}, TOSTRING, name, il, cp);
		il.append(factory.createLoad(Type.OBJECT, 0));
		il.append(factory.createFieldAccess(name, STRINGVALUEFIELD, Type.STRING,Constants.GETFIELD));
		// Calls String.toString on the field value rather than returning the field directly.
		il.append(factory.createInvoke(JAVALANGSTRING, TOSTRING, Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(factory.createReturn(Type.OBJECT));
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
		
		
		generateInterfaceStubs(INTERFACES);
	}
	
	public ByteArrayOutputStream bake() throws IOException{//can throw because of dump, cannot trigger exception
		ByteArrayOutputStream ret = new ByteArrayOutputStream();//not going to actually throw
		// Each call dumps the current class again into a new stream, so the result reflects every
		// member added so far.
		cg.getJavaClass().dump(ret);
		
		return ret;
	}

}
