/*
 * Holds one day's breakfast, lunch and dinner, each a method code with a description. 0 lies
 * outside the listed codes and is the state that clear restores.
 */
package com.garbelor.tourist.business.trip

/**
 * 一天的用餐。方式：1 自理，2 自助餐，3 团餐
 */
class DiningEntity {
    var breakfast = 0
    var breakfastDesc = ""
    var lunch = 0
    var lunchDesc = ""
    var dinner = 0
    var dinnerDesc = ""

    fun clear() {
        breakfast = 0
        breakfastDesc = ""
        lunch = 0
        lunchDesc = ""
        dinner = 0
        dinnerDesc = ""
    }
}
