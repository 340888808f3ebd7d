package com.jalvivik.jnbcore;

import java.util.ArrayList;

/**
 * Stores .Net override calls and associates them up with the .Net objects 
 * that they are supposed to be applied to.
 */
public final class OverrideManager {
    // list of .Net callbacks waiting to be applied to specific objects
    // once they are sent over, they are removed from the list
    private static ArrayList outboundCalls;
    
    static {
        // One queue is shared by all threads, guarded by synchronizing on the list itself.
        outboundCalls = new ArrayList();
    }
    
    // static class
    private OverrideManager() { }

    /**
     * Get the next override call info to be sent.
     * 
     * @return the next override call info to send over, or null if there aren't any
     */
    public static OverrideCallInfo getNextOverrideCall() {
        // Calls leave in the order they were queued, and the consumer polls until null comes back.
        synchronized (outboundCalls) {
            // if there aren't any, return null
            if (outboundCalls.size() == 0) {
                return null;
            }
            
            // otherwise, pop the first item in the list
            return (OverrideCallInfo) outboundCalls.remove(0);
        }
    }
        
    /**
     * Add a .Net override call to the outbound list.
     * 
     * @param obj the object to apply the assembly call to.
     * @param methodName the name of the method to call
     * @param methodArgs the types of the arguments the method takes
     * @param args the arguments to pass to the method
     * @return the result of the override call
     */
    public static OverrideResultInfo addOverrideCall(Object obj, String methodName, String[] methodArgs, Object[] args) {
        // get the object ID to work with
        JNBObjID  objID = ObjectRegistry.getObjectID(obj);
        
        // create the override info object to store the information temporarily
        // before it is sent over
        OverrideCallInfo callInfo = new OverrideCallInfo(objID.getObjID(), methodName, methodArgs, args);
        
        // add it to the list of pending outbound callbacks
        synchronized (outboundCalls) {
            // The same call info object is handed to the consumer, whose result object
            // returnResult later receives.
            outboundCalls.add(callInfo);
        }
        
        // lock the response object and wait for it to return and unlock
        synchronized (callInfo.result) {
            try {
                while (!callInfo.result.returned)
                    callInfo.result.wait();
            } catch (InterruptedException e) {
                // the call ends with the interrupt as its exception, and the thread stays interrupted
                Thread.currentThread().interrupt();
                OverrideResultInfo interrupted = new OverrideResultInfo();
                interrupted.result = e;
                return interrupted;
            }
            return callInfo.result;
        }
    }
        
    /**
     * Wake the thread waiting for the result of an override call.
     * 
     * @param result the result the waiting thread is waiting on
     */
    public static void returnResult(OverrideResultInfo result) {
        synchronized (result) {
            // Each result object has a single waiting caller, so notify is enough.
            result.returned = true;
            result.notify();
        }
    }
        
    /**
     * Is a dotnet call corresponds to this specific java method invocation.
     * 
     * @param destClass the name of the destination class
     * @param destMethod the name of the destination method
     * @param signature an array of the types of the arguments to the method
     * @return true if a .Net call corresponds to this specific java method invocation, false otherwise.
     */
    public static boolean isDotNetCall(String destClass, String destMethod, String[] signature) {
        // check details of the next dotnet call, and see if this call is it
        String currentDestClass = (String) JNBDispatcher.destClassName.get();
        // The dispatcher's target is read and cleared before any comparison. Only the first
        // override invoked afterwards can match, and any nested override call sees nulls and is
        // forwarded to .Net.
        String currentDestMethod = (String) JNBDispatcher.destMethodName.get();
        Object[] currentSignature = (Object[]) JNBDispatcher.destSignature.get();
        
        // unset it back to null
        JNBDispatcher.destClassName.set(null);
        JNBDispatcher.destMethodName.set(null);
        JNBDispatcher.destSignature.set(null);
        
        // is it a dotnet call?
        if (currentDestClass == null && currentDestMethod == null && currentSignature == null) {
            // All three values are null when no .Net dispatch is in progress.
            return false;
        }
        
        // does the specific class match?
        if (! currentDestClass.equals(destClass) ) {
            return false;
        }
        
        // does the method match?
        if (! currentDestMethod.equals(destMethod) ) {
            return false;
        }
        
        // does the signature match?
        if (! equalSignatures(currentSignature, signature) ) {
            return false;
        }
        
        // everything matches, so it is a dotnet call
        return true;
    }
    
    /**
     * Do the .Net signatures match the java signatures?  Assumes that the true autobox
     * types correspond to the java names.
     * 
     * @param dotNetSigs the .Net signatures
     * @param javaSigs the java signatures
     * @return true if the .Net signatures match the equivalent java signatures, false otherwise
     */
    private static boolean equalSignatures(Object[] dotNetSigs, String[] javaSigs) {
        // if they aren't the same length automatically false
        if (dotNetSigs.length != javaSigs.length) {
            return false;
        }
        
        for (int i = 0; i < dotNetSigs.length; i++) {
            // Java signatures use '/' and are compared in '.' form, so "Ljava/lang/String;"
            // becomes "Ljava.lang.String;". Each .Net entry must be a String.
            if (! ((String) dotNetSigs[i]).equals(javaSigs[i].replace("/", ".")) ) {
                return false;
            }
        }
        
        return true;
    }
}
