package com.jalvivik.jnbcore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Class DotNetOverrideListener.
 */
public class DotNetOverrideListener {
	
	/** The listener. */
	Thread listener = null;
	
	/** The dot net side proxy. */
	DotNetSideProxy dotNetSideProxy = null;
	
	/** The listener started. */
	private boolean listenerStarted = false;
	
	/** The listener start lock. */
	private Object listenerStartLock = new Object();

	/**
	 * Instantiates a new dot net override listener.
	 * 
	 * @param dotNetSideProxy the dot net side proxy
	 */
	DotNetOverrideListener(DotNetSideProxy dotNetSideProxy) {
		// The runner gets the same proxy, so override calls are read and answered through one
		// proxy.
		this.dotNetSideProxy = dotNetSideProxy;
		this.listener = new Thread(new ListenerRunner(this.dotNetSideProxy));
		// Daemon, so the listener never keeps the JVM alive on its own.
		this.listener.setDaemon(true);
		this.listener.setName("JNB_DotNetOverrideListenerThread");
	}
	
	/**
	 * Start.
	 */
	public void start() {
		// A Thread may be started only once. The flag and the lock make repeated or concurrent
		// calls to start() a no-op after the first.
		synchronized (listenerStartLock) {
			if (!listenerStarted) {
				this.listener.start();
				listenerStarted = true;
			}
		}
	}
	
	/**
	 * The Class ListenerRunner.
	 * 
	 */
	static class ListenerRunner implements Runnable {
		
		/** The dot net side proxy. */
		DotNetSideProxy dotNetSideProxy = null;
		
		/**
		 * Shared by every ListenerRunner. Each override call runs on its own pooled daemon thread,
		 * so a slow target method does not hold up polling for the next call.
		 */
		private static ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r)  {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				t.setDaemon(true);
				return t;
			}
		});

		
		/**
		 * Instantiates a new listener runner.
		 * 
		 * @param dotNetSideProxy the dot net side proxy
		 */
		public ListenerRunner(DotNetSideProxy dotNetSideProxy) {
			this.dotNetSideProxy = dotNetSideProxy;
		}
		
		/**
		 * Run.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
		    try {
				while (true) {
					// Polls every millisecond. Interrupting the listener thread during the sleep
					// is the only way this loop ends.
					Thread.sleep(1);
					DotNetOverrideCallInfo oci = DotNetOverrideManager.getNextOverrideCall(dotNetSideProxy);
					// Null means no call is pending yet, so poll again.
					if (oci == null)
						continue;
					// else..fire off a thread to do the invoke on the target
					executor.execute(new InvokeTask(oci));
				} 
			} catch (InterruptedException ie) {
				return; // normal
			} 
		}
		/**
		 * Runs one override call on the target Java object and sends back either its return value
		 * or the exception it threw.
		 */
		static class InvokeTask implements Runnable {
			private DotNetOverrideCallInfo m_oci = null;
			
			public InvokeTask(DotNetOverrideCallInfo oci) {
				m_oci = oci;
			}
			public void run() {
				DotNetOverrideResultInfo orI = null;
				IDotNetSideProxy myDotNetSideProxy = m_oci.myDotNetSideProxy;
				long objID = m_oci.getObjID();
				String methodName = m_oci.getMethodName();
				String[] signature = m_oci.getSignature();
				Object[] args = m_oci.getArguments();
				orI = m_oci.getResult();	
				
				// convert the .NET arg types into the JVM/Java equivalents
				Class[] argsj = DotNetCallbackOverrideListenerHelper.convertSignature(signature);
				
				// Get the target object and its class
				Object target = DotNetObjectBase.objMap_get(objID).get();
				// The method is looked up from the runtime class of the object registered under
				// objID.
				Class targetClass = target.getClass();
				Method m = null;
				
				// Get the method, declared by the object's class or inherited from a superclass
				for (Class c = targetClass; m == null; c = c.getSuperclass()) {
					try {
						m = c.getDeclaredMethod(methodName, argsj);
					} catch (NoSuchMethodException nsme) {
						if (c.getSuperclass() != null)
							continue;
						// No class declares it: the waiting .NET call gets the exception.
						orI.setIsReturnValue(false);
						orI.setResult(nsme);
						DotNetOverrideManager.returnResult(myDotNetSideProxy, orI);
						return;
					}
				}
				
				// received args have gone through .NET and so might be 
				// boxed or not boxed...need to unbox if they have have 
				//  primitive .net type signature
				try {
					// Primitives are unboxed against the converted Java types before the string
					// and array wrapping below, which uses the same argsj.
					args = DotNetCallbackOverrideListenerHelper.unwrapPrimitives(args, argsj);
				} catch (InvocationTargetException ite) {
					return;
				} catch (IllegalAccessException iae) {
					return;
				} catch (NoSuchMethodException nsme) {
					return;
				}

				//Convert string objects into Java string objects, etc
				DotNetCallbackOverrideListenerHelper.wrapStringsAndArrays(args, argsj);
				
				// now do the method
				if (!m.isAccessible()) {
					// Makes declared non-public methods callable through reflection.
					m.setAccessible(true);
				}
				Object retObj = null;

				//
				// invoke (via reflection) the method on the target
				//
				try {				
					retObj = m.invoke(target, args);
					// success returned if no exceptions thrown
					// if method was a void, then retObj will be null but we make note with orI.IsReturnValue = true
					// so that the callback side will recognize a void
					
					// Convert string objects into .NET strings	
					retObj = DotNetCallbackOverrideListenerHelper.unwrapStringsAndArrays(retObj, m.getReturnType());
					orI.setIsReturnValue(true);	
					orI.setResult(retObj);
				} catch (InvocationTargetException ite) {
					// An exception thrown by the target method is sent back as the result, with
					// the flag marking it as not a return value.
					Throwable cause = ite.getTargetException();
					// Return exception
					orI.setIsReturnValue(false);
					orI.setResult(cause);
				} catch (IllegalAccessException iae) {
					return;
				} 	
				
				// Return the result
		        DotNetOverrideManager.returnResult(myDotNetSideProxy, orI);
			}
		}
		
	}
}
