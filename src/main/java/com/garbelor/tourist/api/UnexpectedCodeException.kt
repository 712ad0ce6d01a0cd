/*
 * Raised by SimpleObserver.onNext for non-ApiEntity results and unrecognised error codes.
 */
package com.garbelor.tourist.api

class UnexpectedCodeException(message: String?) : Exception(message)
