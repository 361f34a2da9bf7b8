/*
 * Holds the generic List<SubLanguage> type, so Gson can parse the language asset into it.
 */
package xyz.dalmeno.gomovies.opensubtitle.ui

import com.google.gson.reflect.TypeToken
import unnamed.SubLanguage

class LanguageListType : TypeToken<List<SubLanguage>>()
