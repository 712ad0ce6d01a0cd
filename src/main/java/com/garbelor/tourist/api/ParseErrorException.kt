/*
 * Exception subclass that only passes its nullable message to Exception.
 */
package com.garbelor.tourist.api

class ParseErrorException(message: String?) : Exception(message)
