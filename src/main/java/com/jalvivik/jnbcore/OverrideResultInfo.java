package com.jalvivik.jnbcore;

/**
 * Data class used to return back the result of a .Net override call.
 */
public class OverrideResultInfo {
    // true if result is a return value, false if it is a thrown exception
    public boolean isReturnValue;
    
    // the result of the .Net call
    public Object result;

    // set by OverrideManager.returnResult, so a caller that comes to wait late still sees it
    boolean returned;
}
