package com.talrazo.android.agent.util;

/**
 * Wrapper for a value that is supposed to be accessed exclusively from the UI thread.
 */
public final class UIValue<V> {
    
    /**
     * Construction and every read or write first call denyNonUIThreadAccess, so the value is never
     * touched before that check.
     */
    private V value;
    
    
    public UIValue() {
        Android.denyNonUIThreadAccess();
    }
    
    
    public UIValue(final V value) {
        Android.denyNonUIThreadAccess();
        this.value = value;
    }
    
    
    public V getValue() {
        Android.denyNonUIThreadAccess();
        return value;
    }
    
    
    public void setValue(final V value) {
        Android.denyNonUIThreadAccess();
        this.value = value;
    }
}
