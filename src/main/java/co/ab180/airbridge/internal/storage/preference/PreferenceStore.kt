/*
 * Sets, removes and clears alias strings in the airbridge_alias preferences file, writing with
 * apply.
 */
package co.ab180.airbridge.internal.storage.preference

import android.content.Context

/** Keeps the user aliases in one SharedPreferences file. */
class PreferenceStore(context: Context) {

    private val aliases = context.getSharedPreferences("airbridge_alias", Context.MODE_PRIVATE)

    /**
     * A second set on the same key overwrites it.
     */
    fun setAlias(key: String, value: String) = aliases.edit().putString(key, value).apply()

    fun removeAlias(key: String) = aliases.edit().remove(key).apply()

    fun clearAliases() = aliases.edit().clear().apply()
}
