/*
 * A private string function that returns a single space for any input.
 */
package com.garbelor.tourist

private object CandyKtRequestPermissions32 : (String) -> String { override fun invoke(t: String): String = " " }
