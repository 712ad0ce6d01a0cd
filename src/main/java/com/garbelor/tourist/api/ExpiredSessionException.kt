/*
 * Plain Exception subclass holding a nullable message, adding no behaviour.
 */
package com.garbelor.tourist.api

class ExpiredSessionException(message: String?): Exception(message)
