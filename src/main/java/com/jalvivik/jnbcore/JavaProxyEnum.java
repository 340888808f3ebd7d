/*
 * Adds to a given ClassGen the members a Java enum needs, built from a list of constant names.
 * Each name becomes a public static final field. A private $VALUES array keeps the constants in
 * list order, and values() returns a copy of it while valueOf(String) searches it by name. A
 * private constructor passes a name and an ordinal to java.lang.Enum. The static initializer
 * builds each constant with its list index as ordinal and then fills $VALUES, so name must be the
 * class being built in cg.
 */
package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

abstract class JavaProxyEnum {
	private static Type[] objectParams = new Type[] {Type.OBJECT};
	private static Type[] stringParams = new Type[] {Type.STRING};
	/**
	 * These match java.lang.Enum's (String name, int ordinal) constructor, which the generated
	 * constructor calls.
	 */
	private static Type[] constructorParams = new Type[] {Type.STRING, Type.INT};
	
	//static class
	private JavaProxyEnum() {};
	
	public static void generateEnum(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, String name, String[] names) {
		ObjectType enumType = (ObjectType)DotNetArgTypeConverterJ2N.convertOneArgType(name);
		ArrayType enumArrayType = new ArrayType(enumType, 1);
		
		//fields
		int numNames = names.length;
		for(int i=0; i<numNames; i++) {
			// Each field is named exactly as given; its position in names becomes its ordinal in
			// the static initializer.
			FieldGen fg = new FieldGen(Constants.ACC_PUBLIC | Constants.ACC_FINAL | Constants.ACC_ENUM | Constants.ACC_STATIC, enumType, names[i], cp);
			cg.addField(fg.getField());
		}
		//array field
		FieldGen fg = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_FINAL | Constants.ACC_SYNTHETIC | Constants.ACC_STATIC, enumArrayType, "$VALUES", cp);
		cg.addField(fg.getField());
		
		//values function
		InstructionList il = new InstructionList();
		MethodGen mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_FINAL | Constants.ACC_STATIC, enumArrayType, Type.NO_ARGS, null, "values", name, il, cp);
		il.append(factory.createGetStatic(name, "$VALUES", enumArrayType));
		// Cloning the array means a caller that changes the returned array does not change
		// $VALUES.
		il.append(factory.createInvoke(enumArrayType.getSignature(), "clone", Type.OBJECT, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(factory.createCheckCast(enumArrayType));//need to check cast?
		il.append(InstructionFactory.createReturn(enumArrayType));
		// The stack never holds more than one reference here, and the static method has no locals.
		mg.setMaxStack(1);
		mg.setMaxLocals(0);
		cg.addMethod(mg.getMethod());
		il.dispose();
		
		//valueOf method
		il = new InstructionList();
		// Locals are 0 for the argument, 1 for the array, 2 for its length, 3 for the index and 4
		// for the current constant. The search returns the first constant whose name equals the
		// argument.
		mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_STATIC, enumType, stringParams, null, "valueOf", name, il, cp);
		il.append(factory.createGetStatic(name, "$VALUES", enumArrayType));
		il.append(new ASTORE(1));//def_0
		il.append(new ALOAD(1));//loop
		il.append(new ARRAYLENGTH());
		il.append(new ISTORE(2));//def_1
		il.append(new ICONST(0));
		il.append(new ISTORE(3));//def_2
		InstructionHandle loopStart = il.append(new ILOAD(3));//loop2
		il.append(new ILOAD(2));
		BranchInstruction ifPastEnd = new IF_ICMPGE(null);
		il.append(ifPastEnd);
		il.append(new ALOAD(1));
		il.append(new ILOAD(3));
		il.append(new AALOAD());
		il.append(new ASTORE(4));//def_3
		il.append(new ALOAD(4));
		il.append(factory.createInvoke(name, "name", Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(new ALOAD(0));
		// name() is the receiver and the argument is passed to equals, so a null argument compares
		// false, the loop runs out, and IllegalArgumentException is thrown.
		il.append(factory.createInvoke("java.lang.String", "equals", Type.BOOLEAN, objectParams, Constants.INVOKEVIRTUAL));
		// IFEQ jumps to the increment when equals returned false.
		BranchInstruction ifEqual = new IFEQ(null);
		il.append(ifEqual);
		il.append(new ALOAD(4));
		il.append(InstructionFactory.createReturn(enumType));
		ifEqual.setTarget(il.append(new IINC(3, 1)));
		il.append(new GOTO(loopStart));
		// The loop exits here once the index reaches the length; for example, with three constants
		// and no match it exits when the index is 3.
		ifPastEnd.setTarget(il.append(factory.createNew("java.lang.IllegalArgumentException")));
		il.append(new DUP());
		il.append(new ALOAD(0));
		il.append(factory.createInvoke("java.lang.IllegalArgumentException", "<init>", Type.VOID, stringParams, Constants.INVOKESPECIAL));
		il.append(new ATHROW());
		// The peak stack is new, dup and the message string, and locals 0 to 4 give five slots.
		mg.setMaxStack(3);
		mg.setMaxLocals(5);
		cg.addMethod(mg.getMethod());
		il.dispose();
				
		il = new InstructionList();
		// Slot 0 is this, slot 1 the name and slot 2 the ordinal, which are forwarded unchanged to
		// Enum's constructor.
		mg = new MethodGen(Constants.ACC_PRIVATE, Type.VOID, constructorParams, null, "<init>", name, il, cp);
		il.append(new ALOAD(0));
		il.append(new ALOAD(1));
		il.append(new ILOAD(2));
		il.append(factory.createInvoke("java.lang.Enum", "<init>", Type.VOID, constructorParams, Constants.INVOKESPECIAL));
		il.append(new RETURN());
		mg.setMaxStack(3);
		mg.setMaxLocals(3);
		cg.addMethod(mg.getMethod());
		il.dispose();
				
		//static init
		il = new InstructionList();
		// For each name the initializer runs new, dup, push name, push index, invokespecial and
		// putstatic. With names {"A","B"}, A gets ordinal 0 and B gets ordinal 1.
		mg = new MethodGen(Constants.ACC_STATIC, Type.VOID, Type.NO_ARGS, null, "<clinit>", name, il, cp);
		for(int i=0; i<numNames; i++) {
			il.append(factory.createNew(enumType));
			il.append(InstructionFactory.createDup(1));
			il.append(new LDC(cp.addString(names[i])));
			// Indexes 0 to 5 fit an ICONST instruction; from 6 upward the value goes into the
			// constant pool and is loaded with LDC.
			if(-1 <= i && i <= 5)
				il.append(new ICONST(i));
			else
				il.append(new LDC(cp.addInteger(i)));
			il.append(factory.createInvoke(name, "<init>", Type.VOID, constructorParams, Constants.INVOKESPECIAL));
			il.append(factory.createPutStatic(name, names[i], enumType));
		}
		// The array length follows the same rule: for example, 4 names use ICONST and 9 names use
		// LDC. Zero names gives an empty array.
		if(-1 < numNames && numNames <= 5)
			il.append(new ICONST(numNames));
		else
			il.append(new LDC(cp.addInteger(numNames)));
		il.append(factory.createNewArray(enumType, (short)1));
		// Each step duplicates the array reference, pushes the index, reads the constant just
		// stored in its field, and stores it at that index.
		for(int i=0; i<numNames; i++) {
			il.append(InstructionFactory.createDup(1));
			if(-1 <= i && i <= 5)
				il.append(new ICONST(i));
			else
				il.append(new LDC(cp.addInteger(i)));		
			il.append(factory.createGetStatic(name, names[i], enumType));
			il.append(new AASTORE());
		}
		// $VALUES is set only after every element is filled, so values() and valueOf see the
		// complete array.
		il.append(factory.createPutStatic(name, "$VALUES", enumArrayType));
		il.append(new RETURN());
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();		
	}
}
