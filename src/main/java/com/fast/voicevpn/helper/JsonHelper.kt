/*
 * Thin wrappers over org.json: one parses a string into a single object, and the other reads an
 * array key, falling back to an empty array.
 */
package com.fast.voicevpn.helper

import org.json.JSONArray
import org.json.JSONObject

object JsonHelper {
    /**
     * Throws JSONException when json is not one JSON object.
     */
    fun makeObject(json: String): JSONObject = JSONObject(json)

    /**
     * A missing key or a value that is not an array gives a new empty array, which is not put
     * into obj.
     */
    fun getArray(obj: JSONObject, key: String): JSONArray = obj.optJSONArray(key) ?: JSONArray()
}
