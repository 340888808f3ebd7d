/*
 * The constructor creates the ClassGen, takes its constant pool and an instruction factory bound
 * to both, and then adds the one constructor. bake then serializes that class into a byte stream.
 * Instructions must be built through cp and factory, because they are tied to cg.
 */
package com.jalvivik.jnbcore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * Generates the class com.jalvivik.jnbcore.EvalLicenseIndicator: a public, empty class that
 * extends Object and has only a no-arg constructor.
 */
public class EvalLicenseIndicatorGenerator implements IJavaProxyClass {
	
	//BCEL stuff
	protected ClassGen cg;
	protected ConstantPoolGen cp;
	protected InstructionFactory factory;	

	public EvalLicenseIndicatorGenerator(boolean verboseMode) {
		// ACC_SUPER gives invokespecial the usual superclass lookup; the class has no source file
		// name and implements no interfaces.
		cg = new ClassGen("com.jalvivik.jnbcore.EvalLicenseIndicator", 
				          "java.lang.Object", 
				          "", 
				          Constants.ACC_PUBLIC | Constants.ACC_SUPER, 			//modifiers 
				          new String[] {});					//interface names
		cp = cg.getConstantPool();
		factory = new InstructionFactory(cg, cp);
		
		InstructionList il;
		MethodGen mg;
		
		//**constructors**
		il = new InstructionList();
		mg = new MethodGen(Constants.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, org.apache.bcel.generic.Type.NO_ARGS, new String[] {}, "<init>", "com.jalvivik.jnbcore.EvalLicenseIndicator", il, cp);
		// The constructor body is aload_0, invokespecial Object.<init>, return.
		il.append(factory.createLoad(org.apache.bcel.generic.Type.OBJECT, 0));
		il.append(factory.createInvoke("java.lang.Object", "<init>", org.apache.bcel.generic.Type.VOID, org.apache.bcel.generic.Type.NO_ARGS, Constants.INVOKESPECIAL));
		il.append(factory.createReturn(org.apache.bcel.generic.Type.VOID));
		// This gives a stack of one and a single local, this.
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
	}

	@Override
	public ByteArrayOutputStream bake() throws IOException {
		ByteArrayOutputStream ret = new ByteArrayOutputStream();//not going to actually throw
		// Writes the complete class file, with its constant pool and constructor, into the stream.
		cg.getJavaClass().dump(ret);
		
		return ret;
	}

}
