/*
 * Stores one EstablishmentLoad as Gson JSON in a private SharedPreferences file and reads it back.
 * save wraps the JSON in a JSONObject under establishment_load, savePreferences writes each key as
 * a string, and load parses that same key. Both sides build the file name from applicationName, a
 * string resource and version, so a load only sees saves made under the same name.
 */
package br.com.midenor.easypayment.data.DAO.establishment

import android.content.Context
import android.content.Context.MODE_PRIVATE
import br.com.midenor.easypayment.R
import br.com.midenor.easypayment.data.domain.response.Response
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

class EstablishmentSource(val context: Context) {

    /**
     * Part of the preferences file name; changing it opens a different, empty file, so earlier
     * saves go unread.
     */
    private val version = 50

    /**
     * When nothing was saved, the stored default is an empty string, which Gson reads as null, so
     * null is returned.
     */
    fun load(): Response.ResponseTableLoad.EstablishmentLoad? {
        val gson = Gson()
        return gson.fromJson(
            getPreferences("establishment_load")!!,
            Response.ResponseTableLoad.EstablishmentLoad::class.java
        )
    }

    @Throws(JSONException::class)
    fun save(establishment: Response.ResponseTableLoad.EstablishmentLoad) {
        savePreferences(
            JSONObject()
                .put("establishment_load", Gson().toJson(establishment))

        )
    }

    fun savePreferences(values: JSONObject) {
        try {
            val preferencesName =
                applicationName + context.getString(R.string.user_preferences) + version
            val settings = context.getSharedPreferences(preferencesName, MODE_PRIVATE)
            val editor = settings.edit()
            val iter = values.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = values.getString(key)
                editor.putString(key, value)
            }
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a following load sees the value.
            editor.apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun getPreferences(key: String): String? {
        val preferencesName =
            applicationName + context.getString(R.string.user_preferences) + version
        return context.getSharedPreferences(preferencesName, MODE_PRIVATE)
            .getString(key, "")
    }

    val applicationName: String
        get() {
            val applicationInfo = context.applicationInfo
            val stringId = applicationInfo.labelRes
            // A zero labelRes means the label is a literal string rather than a string resource.
            return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
                stringId
            )
        }
}
