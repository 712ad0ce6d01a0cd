/*
 * Holds a name plus nullable latitude and longitude strings, as a BaseEntity.
 */
package com.garbelor.tourist.business.group

import com.garbelor.tourist.BaseEntity

class GatherAddressEntity(
    var name: String,
    var lat: String?,
    var lng: String?
) : BaseEntity()
