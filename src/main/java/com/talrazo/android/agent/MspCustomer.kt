/*
 * Immutable value holding a customer's display name and its zaaid string.
 */
package com.talrazo.android.agent

data class MspCustomer(val customerName:String, val zaaid:String)
