/*
 * Gson type token that keeps the generic List<String> type for deserializing JSON string arrays.
 */
package com.garbelor.tourist.business.guide

import com.google.gson.reflect.TypeToken

class PictureListTypeToken : TypeToken<List<String>>()
