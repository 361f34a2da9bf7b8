/*
 * Fetches a JSON object from the country API and reads its country_code string, falling back to
 * empty when the key is absent.
 */
package unnamed

import com.google.gson.JsonObject

class CountryCodeProvider : CountryCodeSource {

    override fun requestJson(): Observable<JsonObject> {
        return CountrySource.api().fetch()
    }

    override fun extractString(jsonObject: JsonObject): String {
        return if (jsonObject.has("country_code")) {
            jsonObject["country_code"].asString
        } else {
            ""
        }
    }
}
