/*
 * Exposes subtitle settings as properties stored through Storage under fixed keys. Each read
 * passes Storage a default value alongside the key.
 */
package unnamed

import com.google.gson.Gson

object SubtitlePrefs {
    var subLanguage: SubLanguage
        get() {
            // The language is kept as a Gson JSON string, and the English default is serialized
            // the same way, so both paths go through fromJson.
            val gson = Gson()
            gson.toJson(SubLanguage("eng", "English", "english", "en")).let {
                return gson.fromJson(Storage.get("sub_language_str", it), SubLanguage::class.java)
            }
        }
        set(value) {
            Gson().toJson(value).let {
                Storage.put("sub_language_str", it)
            }
        }

    var textSize: Int
        get() = Storage.get("text_size", 14) as Int
        set(value) = Storage.put("text_size", value)

    var isSubtitleEnabled: Boolean
        get() = Storage.get("enable_subtitle", false) as Boolean
        set(value) = Storage.put("enable_subtitle", value)

    var hasTextBackground: Boolean
        get() = Storage.get("text_has_bg", true) as Boolean
        set(value) = Storage.put("text_has_bg", value)

    var isTextBold: Boolean
        get() = Storage.get("text_bold", false) as Boolean
        set(value) = Storage.put("text_bold", value)
}
