/*
 * Base of every response type: the parsed object carries err and errMsg, and each subclass's
 * extraReal returns its payload.
 */
package com.garbelor.tourist.api

/**
 * Envelope of every answer: err is ERR_OK on success, errMsg says why otherwise, and extraReal
 * hands SimpleObserver the payload.
 */
abstract class ApiEntity {

    companion object {
        const val ERR_OK = 0
        /** The request needs a login and the session is missing or expired. */
        const val ERR_EXPIRED_SESSION = 1001
    }

    /**
     * A value never set stays ERR_OK, so it reads as success.
     */
    var err: Int = ERR_OK

    var errMsg: String? = null

    @Throws(Exception::class)
    abstract fun extraReal(): Any
}
