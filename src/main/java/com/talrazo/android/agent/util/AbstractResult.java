/*
 * Holds either a call's value or the exception it raised. getData returns the value, or rethrows
 * the stored exception so the caller sees the original failure.
 */
package com.talrazo.android.agent.util;

/**
 * A wrapper around the result of a method call.
 */
public abstract class AbstractResult<V> {
    
    protected final V data;
    protected final Exception exception;
    
    
    public AbstractResult(final Exception exception) {
        this.exception = exception;
        this.data      = null;
    }
    
    
    public AbstractResult(final V data) {
        this.exception = null;
        this.data      = data;
    }
    
    
    public V getData() throws Exception {
        if (exception != null) {
            throw exception;
        }
        return data;
    }
}
