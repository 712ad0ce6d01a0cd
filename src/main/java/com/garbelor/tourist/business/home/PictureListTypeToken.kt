/*
 * Captures `List<String>` as a Gson type token for generic deserialization.
 */
package com.garbelor.tourist.business.home

import com.google.gson.reflect.TypeToken

class PictureListTypeToken : TypeToken<List<String>>()
