/*
 * Holds a group id, which stays null until it is set.
 */
package com.garbelor.tourist.api.resp

class JoinGroupObj {
    var groupId: String? = null
}
