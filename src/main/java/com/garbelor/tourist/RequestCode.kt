/*
 * Hands out distinct integer request codes from one counter starting at 10, in declaration order.
 */
package com.garbelor.tourist

object RequestCode {

    /**
     * Each val below reads then increments this, so SCAN_QR_CODE is 10 and ORDER_CAR_PRICE 11;
     * reordering declarations changes every later value.
     */
    private var PRODUCER = 10

    val SCAN_QR_CODE = PRODUCER++

    val ORDER_CAR_PRICE = PRODUCER++

    val ORDER_GROUP_TRIP_TIME = PRODUCER++

    val SEARCH_CITY = PRODUCER++

    val PHONE_AREA = PRODUCER++

    val SCENIC_SPOT = PRODUCER++

    val AVATAR_PICTURE = PRODUCER++

    val PROPERTY_EDIT = PRODUCER++

    val TIME_RANGE = PRODUCER++

    val LANGUAGE = PRODUCER++

    val AREA = PRODUCER++

    val CARRY_NOTICES = PRODUCER++

    val ACTION_MANAGE_UNKNOWN_APP_SOURCES = PRODUCER++

    val CODE_COUPON = PRODUCER++

}
