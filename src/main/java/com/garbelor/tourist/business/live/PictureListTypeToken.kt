/*
 * Gson type token for reading JSON as a list of strings.
 */
package com.garbelor.tourist.business.live

import com.google.gson.reflect.TypeToken

class PictureListTypeToken : TypeToken<List<String>>()
