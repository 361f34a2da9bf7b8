/*
 * Plugs org.json types into Retrofit. Responses declared as JSONObject or JSONArray are parsed
 * from the body text. Parameters of either type are sent as a JSON text body. Any other type gets
 * null, so Retrofit moves on to the next registered converter factory.
 */
package unnamed

import java.lang.reflect.Type
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/** Reads and writes org.json's JSONObject and JSONArray bodies for Retrofit. */
class JsonConverterFactory private constructor() : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type, annotations: Array<Annotation>, retrofit: Retrofit
    ): Converter<okhttp3.ResponseBody, *>? = when (type) {
        // The body is read whole and closed by use; malformed JSON throws JSONException out of the
        // call.
        JSONObject::class.java -> Converter<okhttp3.ResponseBody, JSONObject> { body -> body.use { JSONObject(it.string()) } }
        JSONArray::class.java -> Converter<okhttp3.ResponseBody, JSONArray> { body -> body.use { JSONArray(it.string()) } }
        else -> null
    }

    override fun requestBodyConverter(
        type: Type, parameterAnnotations: Array<Annotation>, methodAnnotations: Array<Annotation>, retrofit: Retrofit
    ): Converter<*, okhttp3.RequestBody>? =
        if (type == JSONObject::class.java || type == JSONArray::class.java) {
            // Both types serialise through toString, so one converter serves either of them.
            Converter<Any, okhttp3.RequestBody> { it.toString().toRequestBody("application/json; charset=UTF-8".toMediaType()) }
        } else null

    /**
     * The constructor is private, so instances come only from create.
     */
    companion object {
        fun create() = JsonConverterFactory()
    }
}

typealias JsonObjectConverterFactory = JsonConverterFactory
