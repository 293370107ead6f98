/*
 * Package-private interface with one method, handledBackPressed, that returns a boolean.
 */
package com.talrazo.android.agent;

interface BackPressed {
  boolean handledBackPressed();
}
