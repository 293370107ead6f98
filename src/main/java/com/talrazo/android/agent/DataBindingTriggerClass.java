package com.talrazo.android.agent;

/**
 * An empty class used to trigger the generation of DataBinding related classes.
 */
public class DataBindingTriggerClass {
}
