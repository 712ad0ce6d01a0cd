/*
 * Empty open Serializable class for other classes to extend.
 */
package com.garbelor.tourist

import java.io.Serializable

open class BaseEntity : Serializable {

}
