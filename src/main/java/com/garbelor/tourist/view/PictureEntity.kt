/*
 * Describes one picture that may carry a remote uri, a local uri or both, together with a
 * selection flag. realUri picks the one to display. The nested Gson adapters let a Uri travel as a
 * plain JSON string, parsed back with Uri.parse and written with toString.
 */
package com.garbelor.tourist.view

import android.net.Uri

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.garbelor.tourist.BaseEntity

import java.lang.reflect.Type

class PictureEntity: BaseEntity() {
    private var isLocalCompressed: Boolean = false
    var isSelected: Boolean = false
    var localUri: Uri? = null
    var uri: Uri? = null

    /**
     * Prefers uri over localUri. If uri is null and localUri is set, localUri is returned; if both
     * are null, so is the result.
     */
    val realUri: Uri?
        get() = if (uri != null) uri else localUri

    override fun toString(): String {
        return "PictureEntity{" +
                "isLocalCompressed=" + isLocalCompressed +
                ", isSelected=" + isSelected +
                ", localUri='" + localUri + '\'' +
                ", uri='" + uri + '\'' +
                '}'
    }

    /**
     * An entry counts as empty only when neither uri is set.
     */
    fun isEmpty(): Boolean {
        return realUri == null
    }

    class UriDeserializer : JsonDeserializer<Uri> {
        @Throws(JsonParseException::class)
        override fun deserialize(src: JsonElement, srcType: Type, context: JsonDeserializationContext): Uri {
            return Uri.parse(src.asString)
        }
    }

    class UriSerializer : JsonSerializer<Uri> {
        override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
                JsonPrimitive(src.toString())
    }
}
