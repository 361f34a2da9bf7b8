/*
 * Fetches country JSON and reads its "cc" field as the country code.
 */
package unnamed

import com.google.gson.JsonObject

class JsonCcExtractor : CountryCodeSource {
    override fun requestJson(): Observable<JsonObject> {
        return CountryApi.instance.fetchCountry()
    }

    override fun extractString(jsonObject: JsonObject): String {
        // An absent key gives an empty string.
        return if (jsonObject.has("cc")) {
            jsonObject["cc"].asString
        } else ""
    }
}
