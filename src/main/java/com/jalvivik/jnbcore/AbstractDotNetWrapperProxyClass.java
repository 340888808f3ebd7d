package com.jalvivik.jnbcore;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConst;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * The base of the generators of wrapper proxy classes: proxy classes that hold a Java value for the
 * .NET side (such as System.DotNetString). The subclass adds the members to cg and bakes it.
 */
public abstract class AbstractDotNetWrapperProxyClass implements IJavaProxyClass {
	protected static final Type MARKER_TYPE = new ObjectType("com.jalvivik.jnbcore.InternalConstructorMarker");

	protected ClassGen cg;
	protected ConstantPoolGen cp;
	protected InstructionFactory factory;
	/**
	 * The name of the generated class.
	 */
	protected String name;
	/**
	 * The name of its superclass.
	 */
	protected String parent;

	/**
	 * @param verboseMode true to report the class on System.out
	 * @param isFinal true if the class cannot be extended (a sealed .NET class)
	 */
	protected AbstractDotNetWrapperProxyClass(String name, String parent, String[] interfaces, boolean isAbstract,
			boolean isInterface, boolean verboseMode, boolean isPublic, boolean isFinal) {
		this.name = name;
		this.parent = parent;
		int access = Const.ACC_SUPER | (isPublic ? Const.ACC_PUBLIC : 0) | (isAbstract ? Const.ACC_ABSTRACT : 0)
				| (isInterface ? Const.ACC_INTERFACE | Const.ACC_ABSTRACT : 0) | (isFinal ? Const.ACC_FINAL : 0);
		cg = new ClassGen(name, parent, "", access, interfaces);
		cp = cg.getConstantPool();
		factory = new InstructionFactory(cg, cp);
		if (verboseMode)
			System.out.println("Generating " + name + " extends " + parent);
	}

	/**
	 * Makes the class loadable and complete for its interfaces. An interface that has no Java class
	 * yet (such as System.IComparable before its proxy exists) is defined as an empty public
	 * interface through JavaProxyClassLoader. For an interface that exists, each abstract method
	 * that neither cg nor the parent class implements gets a stub that throws
	 * NotImplementedException.
	 */
	protected void generateInterfaceStubs(String[] interfaces) {
		JavaProxyClassLoader loader = JavaProxyClassLoader.instance();
		Class parentClass = load(parent, loader);
		for (int i = 0; i < interfaces.length; i++) {
			Class c = load(interfaces[i], loader);
			if (c == null) {
				defineEmptyInterface(interfaces[i], loader);
				continue;
			}
			Method[] methods = c.getMethods();
			for (int j = 0; j < methods.length; j++)
				if (Modifier.isAbstract(methods[j].getModifiers()) && !implemented(methods[j], parentClass))
					addStub(methods[j]);
		}
	}

	private static Class load(String className, JavaProxyClassLoader loader) {
		try {
			return Class.forName(className, false, loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void defineEmptyInterface(String interfaceName, JavaProxyClassLoader loader) {
		synchronized (loader) {
			if (load(interfaceName, loader) != null)
				return;
			ClassGen ig = new ClassGen(interfaceName, "java.lang.Object", "",
					Const.ACC_PUBLIC | Const.ACC_INTERFACE | Const.ACC_ABSTRACT, new String[0]);
			byte[] bytes = ig.getJavaClass().getBytes();
			loader.generateClass(interfaceName, bytes, 0, bytes.length);
		}
	}

	private boolean implemented(Method m, Class parentClass) {
		if (cg.containsMethod(m.getName(), Type.getSignature(m)) != null)
			return true;
		try {
			return parentClass != null
					&& !Modifier.isAbstract(parentClass.getMethod(m.getName(), m.getParameterTypes()).getModifiers());
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private void addStub(Method m) {
		InstructionList il = new InstructionList();
		il.append(factory.createNew(AbstractJavaProxyMethod.NOTIMPLEMENTEDEXCEPTION_TYPE));
		il.append(InstructionConst.DUP);
		il.append(factory.createInvoke(AbstractJavaProxyMethod.NOTIMPLEMENTEDEXCEPTION_TYPE, "<init>", Type.VOID,
				Type.NO_ARGS, Const.INVOKESPECIAL));
		il.append(InstructionConst.ATHROW);
		MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.getType(m.getReturnType()),
				Type.getTypes(m.getParameterTypes()), null, m.getName(), name, il, cp);
		mg.setMaxStack();
		mg.setMaxLocals();
		cg.addMethod(mg.getMethod());
		il.dispose();
	}
}
