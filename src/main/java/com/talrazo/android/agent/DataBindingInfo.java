/*
 * Declares an empty public class with no fields or methods.
 */
package com.talrazo.android.agent;

public class DataBindingInfo {
}
