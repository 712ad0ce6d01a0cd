/*
 * Holds a contact's name and phone, and toString joins them as "name - phone".
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

class ContactEntity(
        var contact_name: String,
        var contact_phone: String

) : BaseEntity() {

    override fun toString(): String {
        return "$contact_name - $contact_phone"
    }

}
