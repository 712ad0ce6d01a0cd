/*
 * Thrown type that SimpleObserver.onError leaves the existing message in place for.
 */
package com.garbelor.tourist.api

class SDKException(message: String?) : Exception(message)
