package com.jalvivik.jnbcore;

import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;

/**
 * The base of the generators of plain proxy methods: no property, index or field information.
 */
abstract class JavaProxyMethod extends AbstractJavaProxyMethod {
	protected JavaProxyMethod(ClassGen cg, ConstantPoolGen cp, InstructionFactory factory, boolean isStatic,
			boolean isAbstract, String methodName, String[] paramClasses, String[] paramNames, String returnClass,
			boolean isOverride, boolean isInterface) {
		super(cg, cp, factory, isStatic, isAbstract, methodName, paramClasses, paramNames, returnClass,
				new String[0], new String[0], null, 0, isOverride, null, isInterface);
	}
}
