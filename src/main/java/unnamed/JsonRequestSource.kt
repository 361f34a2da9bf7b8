/*
 * Contract for fetching a JSON object asynchronously and pulling a string out of it.
 */
package unnamed

import com.google.gson.JsonObject

interface JsonRequestSource {
    fun requestJson(): Observable<JsonObject>

    fun extractString(obj: JsonObject): String
}

typealias CountryCodeSource = JsonRequestSource
